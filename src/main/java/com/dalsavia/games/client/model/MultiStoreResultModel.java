package com.dalsavia.games.client.model;

import java.util.Map;

/**
 * The answer of a multi-set: each written key mapped to its StoreResultModel fields.
 */
public class MultiStoreResultModel {
	private Map<String, Object> values = null;

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}

	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class MultiStoreResultModel {\n");
		sb.append("  values: ").append(values).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
