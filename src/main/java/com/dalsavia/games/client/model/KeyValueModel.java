/*
 * Holds one entry of the key-value stores: the key, its Base64 bytevalue, and a result word with
 * its description. UserStorageToken wraps one of these for each key of a multi-get reply. It
 * decodes bytevalue only when result is STORE_READ_OK and bytevalue is non-null.
 */
package com.dalsavia.games.client.model;

/**
 * One stored value: its key, the value Base64-encoded (bytevalue) and the read or write result word.
 */
public class KeyValueModel {
	private String key = null;
	private String bytevalue = null;
	/**
	 * Callers compare result against fixed words such as STORE_READ_OK, so its exact spelling
	 * matters.
	 */
	private String result = null;
	private String resultdescription = null;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getBytevalue() {
		return bytevalue;
	}

	public void setBytevalue(String bytevalue) {
		this.bytevalue = bytevalue;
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
		sb.append("class KeyValueModel {\n");
		sb.append("  key: ").append(key).append("\n");
		sb.append("  bytevalue: ").append(bytevalue).append("\n");
		sb.append("  result: ").append(result).append("\n");
		sb.append("  resultdescription: ").append(resultdescription).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
