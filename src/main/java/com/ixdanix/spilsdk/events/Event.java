package com.ixdanix.spilsdk.events;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An event that is tracked and sent to the backend. Data holds the parameters the SDK adds to every event, custom
 * data what the game or an SDK feature adds. Both are kept as Gson trees, so the saved event lists round-trip
 * through Gson.
 */
public class Event {

	private String name;
	/**
	 * Both trees start empty and are never null, so the add methods need no check.
	 */
	private JsonObject data = new JsonObject();
	private JsonObject customData = new JsonObject();
	/**
	 * Gson writes this flag into the event's JSON along with the name and both trees.
	 */
	private boolean queued = false;

	public String getName() {

		return name;
	}

	public void setName(String name) {

		this.name = name;
	}

	public void setQueued(boolean queued) {

		this.queued = queued;
	}

	public void addData(String key, Object value) {

		data.add(key, toJsonTree(value));
	}

	public void addCustomData(String key, Object value) {

		customData.add(key, toJsonTree(value));
	}

	/**
	 * org.json values are taken over through their JSON text, anything else through Gson.
	 */
	private static JsonElement toJsonTree(Object value) {

		if (value instanceof JSONObject || value instanceof JSONArray) {
			// org.json objects are parsed again from their text. Gson would otherwise reflect over
			// the org.json class's own fields.
			return JsonParser.parseString(value.toString());
		}
		return new Gson().toJsonTree(value);
	}

	@Override
	public String toString() {

		// By default Gson leaves a null name out of this text.
		return new Gson().toJson(this);
	}
}
