package com.cydefen.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item the user owns and how many of it.
 */
public class Possession {
	private final String itemId;
	private final long value;

	public Possession(String itemId, long value) {
		this.itemId = itemId;
		this.value = value;
	}

	public JSONObject getJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ItemId", itemId);
		json.put("Value", value);
		return json;
	}
}
