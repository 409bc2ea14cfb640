package com.ixdanix.spilsdk.events.response;

import org.json.JSONObject;

/**
 * A reply of the backend: which data it holds (name and type), what was done (action) and the data itself.
 */
public class ResponseEvent {

	private String name;
	private String type;
	private String action;
	private JSONObject data;

	public ResponseEvent(JSONObject reply) {

		// With null as the fallback, a missing key stays null rather than becoming an empty
		// string.
		name = reply.optString("name", null);
		type = reply.optString("type", null);
		action = reply.optString("action", null);
		data = reply.optJSONObject("data");
		// Data is never null: when data is missing or not an object, an empty object is used.
		if (data == null) {
			data = new JSONObject();
		}
	}

	public String getName() {

		return name;
	}

	public String getType() {

		return type;
	}

	public String getAction() {

		return action;
	}

	public JSONObject getData() {

		return data;
	}
}
