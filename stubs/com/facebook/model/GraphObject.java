/*
 * Stand-in for the Facebook SDK (a sign-in service): an object of the graph, as a JSON object.
 * Factory.create gives one view of the JSON that serves as a GraphObject and as a GraphUser.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	JSONObject getInnerJSONObject();

	Object getProperty(String propertyName);

	final class Factory {

		private Factory() {
		}

		public static GraphUser create(final JSONObject json) {
			return new GraphUser() {
				@Override
				public JSONObject getInnerJSONObject() {
					return json;
				}

				@Override
				public Object getProperty(String propertyName) {
					return json.opt(propertyName);
				}

				@Override
				public String getFirstName() {
					return json.optString("first_name", null);
				}

				@Override
				public String getMiddleName() {
					return json.optString("middle_name", null);
				}

				@Override
				public String getLastName() {
					return json.optString("last_name", null);
				}

				@Override
				public String getUsername() {
					return json.optString("username", null);
				}

				@Override
				public String toString() {
					return json.toString();
				}
			};
		}
	}
}
