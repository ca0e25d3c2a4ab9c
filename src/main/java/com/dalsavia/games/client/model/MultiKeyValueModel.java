package com.dalsavia.games.client.model;

import java.util.Map;

/**
 * The answer of a multi-get: each asked key mapped to its KeyValueModel fields.
 */
public class MultiKeyValueModel {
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
		sb.append("class MultiKeyValueModel {\n");
		sb.append("  values: ").append(values).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
