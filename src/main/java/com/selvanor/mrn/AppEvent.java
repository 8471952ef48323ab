package com.selvanor.mrn;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEvent {
	
	/**
	 * Instantiates a new app event.
	 *
	 * @param evt the evt
	 * @throws JSONException the jSON exception
	 */
	public AppEvent(String evt) throws JSONException {
		// Parses a serialized event; malformed JSON throws JSONException. The object may lack
		// "name" or "data", and the getters then return null.
		json = new JSONObject(evt);
	}

	/**
	 * Instantiates a new app event.
	 *
	 * @param type the type
	 * @param data the data
	 * @throws JSONException the jSON exception
	 */
	public AppEvent(AppEventType type, String data) throws JSONException {
		json = new JSONObject();

		// Stores the constant's name, e.g. "CLICK", never its ordinal.
		json.put("name", type.name());
		// A null data leaves the key out entirely, so getData returns null rather than a string.
		if(data!=null){
			json.put("data", data);
		}
		// Epoch milliseconds taken at construction.
		json.put("timestamp", System.currentTimeMillis());
	}

	/**
	 * Instantiates a new app event.
	 *
	 * @param type the type
	 * @throws JSONException the jSON exception
	 */
	public AppEvent(AppEventType type) throws JSONException {
		json = new JSONObject();

		json.put("name", type.name());
		json.put("timestamp", System.currentTimeMillis());
	}

	/**
	 * To json string.
	 *
	 * @return the string
	 */
	public String toJsonString() {
		return json.toString();
	}

	/**
	 * Gets the event name.
	 *
	 * @return the event name
	 * @throws JSONException the jSON exception
	 */
	public String getName() throws JSONException {
		String name = null;
		if (json.has("name")) {
			name = json.getString("name");
		}
		return name;
	}

	/**
	 * Gets the event data.
	 *
	 * @return the event data
	 * @throws JSONException the jSON exception
	 */
	public String getData() throws JSONException {
		String data = null;
		if (json.has("data")) {
			data = json.getString("data");
		}
		return data;
	}

	/**
	 * Gets the json.
	 *
	 * @return the json
	 */
	public JSONObject getJson() {
		return json;
	}

	JSONObject json;
}
