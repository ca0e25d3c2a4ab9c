package com.cydefen.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric of the game: its raw value as sent to the server, and the roll-up (e.g. "MAX") the
 * server computes over it.
 */
public class Metrics {
	private final String metricId;
	private final double value;
	private final String rollUp;

	public Metrics(String metricId, double value, String rollUp) {
		this.metricId = metricId;
		this.value = value;
		this.rollUp = rollUp;
	}

	public JSONObject getRawJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("MetricId", metricId);
		json.put("Value", value);
		return json;
	}

	public JSONObject getComputedJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("MetricId", metricId);
		json.put("RollUp", rollUp);
		return json;
	}
}
