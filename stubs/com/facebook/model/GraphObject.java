/*
 * Stand-in for the Facebook Android SDK 3.x GraphObject: a wrapped JSONObject.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	Object getProperty(String propertyName);

	JSONObject getInnerJSONObject();

	final class Factory {
		public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
			return graphObjectClass.cast(new JsonGraphUser(json));
		}

		private static final class JsonGraphUser implements GraphUser {
			private final JSONObject json;

			JsonGraphUser(JSONObject json) {
				this.json = json;
			}

			@Override
			public Object getProperty(String propertyName) {
				return json.opt(propertyName);
			}

			@Override
			public JSONObject getInnerJSONObject() {
				return json;
			}

			@Override
			public String getId() {
				return json.optString("id", null);
			}
		}
	}
}
