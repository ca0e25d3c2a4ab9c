/*
 * Stand-in for the Facebook SDK's Response (a sign-in service): the graph object a request got
 * back, or its error.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {

	private final Request request;
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(Request request, JSONObject json, FacebookRequestError error) {
		this.request = request;
		this.graphObject = json == null ? null : GraphObject.Factory.create(json);
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return graphObject == null ? null : graphObjectClass.cast(graphObject);
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: " + request + ", " + (error != null ? error : graphObject) + "}";
	}
}
