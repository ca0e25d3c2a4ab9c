package com.cydefen.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric and the roll-up that a leaderboard ranks by.
 */
public class LeaderboardMetric {
	private final String metricId;
	private final String rollUp;

	public LeaderboardMetric(String metricId, String rollUp) {
		this.metricId = metricId;
		this.rollUp = rollUp;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("MetricId", metricId);
		json.put("RollUp", rollUp);
		return json;
	}
}
