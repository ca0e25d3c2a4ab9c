/*
 * Holds the outcome of one write to a key-value store: the key, a result word and its description,
 * all strings that start null. KeyValueApi.set and StatsApi.add both return one.
 */
package com.dalsavia.games.client.model;

/**
 * The outcome of a write: the key and its result word (STORE_WRITE_OK when stored).
 */
public class StoreResultModel {
	private String key = null;
	/**
	 * result is the field to compare against fixed words such as STORE_WRITE_OK. resultdescription
	 * carries the text that goes with that word.
	 */
	private String result = null;
	private String resultdescription = null;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResultdescription() {
		return resultdescription;
	}

	public void setResultdescription(String resultdescription) {
		this.resultdescription = resultdescription;
	}

	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class StoreResultModel {\n");
		sb.append("  key: ").append(key).append("\n");
		sb.append("  result: ").append(result).append("\n");
		sb.append("  resultdescription: ").append(resultdescription).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
