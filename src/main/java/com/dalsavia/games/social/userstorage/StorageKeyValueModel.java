/*
 * Wraps a KeyValueModel so that callers read and write its byte value as plain text, while the
 * superclass holds it Base64-encoded. The constructor copies the encoded fields across,
 * getBytevalue decodes lazily and caches the text in a shadowing field, and setBytevalue stores
 * the text and pushes the encoded form up.
 */
package com.dalsavia.games.social.userstorage;

import android.util.Base64;

import com.dalsavia.games.client.model.KeyValueModel;

public class StorageKeyValueModel extends KeyValueModel{

	/**
	 * Decoded text cache that shadows the superclass value; null means not yet decoded or decoding
	 * failed.
	 */
	private String bytevalue = null;

	public StorageKeyValueModel(KeyValueModel model){
		// A null model leaves every field unset.
		if(model == null){
			return;
		}
		// Copied through super so that the value stays encoded rather than being encoded a second
		// time.
		super.setBytevalue(model.getBytevalue());
		super.setKey(model.getKey());
		super.setResult(model.getResult());
		super.setResultdescription(model.getResultdescription());
	}

	@Override
	public String getBytevalue() {
		if(bytevalue == null){
			String base64value = super.getBytevalue();
			// return if base64value is null
			if(base64value == null)
				return null;

			byte[] decodedValue = Base64.decode(base64value, Base64.DEFAULT);			
			
			// return bytevalue
			try {
				// Decoded bytes are read as UTF-8, e.g. "aGk=" gives "hi". On failure the cache
				// stays null, so the next call tries again.
				bytevalue = new String(decodedValue, "UTF-8");
			} catch (Exception e) {
				bytevalue = null;
			}
		}
		return bytevalue;
	}

	@Override
	public void setBytevalue(String bytevalue) {
		this.bytevalue = bytevalue;
		
		// Base64.DEFAULT appends line breaks, so "hi" is stored as "aGk=" followed by a newline,
		// which decode accepts.
		byte[] encodedValue =
				Base64.encode(bytevalue.getBytes(), Base64.DEFAULT);  

		String base64value;
		try {
			base64value = new String(encodedValue, "UTF-8");
		} catch (Exception e) {
			// If conversion fails, the plain text is cached but the superclass keeps its previous
			// encoded value.
			return;
		}
		
		super.setBytevalue(base64value);
	}

	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class StoreKeyValueModel {\n");
		sb.append("  result: ").append(getResult()).append("\n");
		sb.append("  resultdescription: ").append(getResultdescription()).append("\n");
		// Prints both the encoded superclass value and the decoded text.
		sb.append("  base64value: ").append(super.getBytevalue()).append("\n");
		sb.append("  bytevalue: ").append(getBytevalue()).append("\n");
		sb.append("  key: ").append(getKey()).append("\n");
		sb.append("}\n");
		return sb.toString();
	}

}
