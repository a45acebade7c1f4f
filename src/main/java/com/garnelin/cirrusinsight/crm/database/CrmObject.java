/*
 * Wraps a single JSONObject, giving typed reads that fall back to defaults or null and put
 * overloads that print and swallow JSONException instead of throwing. Subclasses such as
 * CrmRecipient parse JSON through the constructors and then copy values out with these getters. It
 * also declares the FromJson, ToJson and CrmCache contracts, and toString returns the wrapped
 * object's text.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrmObject {

	private JSONObject json;

	public CrmObject() {
		json = new JSONObject();
	}

	public interface CrmCache {
		static final String CHECKSUM = "checksum";

		String getChecksum();

		void setChecksum(String checksum);
	}

	/**
	 * Empty text and true or false in any letter case count as non-JSON; anything else counts as
	 * JSON, even text that would not parse. The response must not be null.
	 */
	static public boolean isJsonResponse(String response) {
		return response.length() > 0 && !response.equalsIgnoreCase("true")
				&& !response.equalsIgnoreCase("false");
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return json.optBoolean(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return json.optInt(key, defaultValue);
	}

	JSONArray getJSONArray(String key) {
		return json.optJSONArray(key);
	}

	JSONObject getJSONObject(String key) {
		return json.optJSONObject(key);
	}

	/**
	 * Reading through optString accepts both a number and a numeric string: "42" or 42 gives 42,
	 * while a missing key passes null to parseLong and 12.5 fails to parse, both returning
	 * defaultValue.
	 */
	public long getLong(String key, long defaultValue) {
		String stringValue = json.optString(key, null);
		try {
			return Long.parseLong(stringValue);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public String getString(String key) {
		return json.optString(key, null);
	}

	/**
	 * A missing key or a value that is not an array makes getJSONArray throw, so the result is
	 * null rather than an empty array.
	 */
	public String[] getStringArray(String key) {
		String[] array = null;
		try {
			JSONArray jarray = json.getJSONArray(key);
			array = new String[jarray.length()];
			for (int i = 0; i < jarray.length(); i++) {
				array[i] = jarray.getString(i);
			}
		} catch (JSONException e) {
			// Ignore -- Intended to be optional
			array = null;
		}
		return array;
	}

	/**
	 * names() returns null for an empty object, so this returns null, not an empty array; a failed
	 * element read also discards the whole array.
	 */
	public String[] keys() {
		JSONArray jArray = json.names();
		if (jArray == null)
			return null;
		String[] array = new String[jArray.length()];
		for (int i = 0; i < array.length; i++) {
			try {
				array[i] = jArray.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
				array = null;
				break;
			}
		}
		return array;
	}

	public void parseJson(JsonReader jr) throws IOException {

	}

	public void put(String key, int value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void put(String key, long value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void put(String key, boolean value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void put(String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void put(String key, JSONObject value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void put(String key, String[] value) {
		try {
			JSONArray array = new JSONArray();
			for (String s : value)
				array.put(s);
			json.put(key, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty list writes nothing and leaves any value already under key; elements are
	 * stored as their toString text.
	 */
	public void put(String key, List<?> value) {
		if (value != null) {
			int size = value.size();
			if (size > 0) {
				String[] sArray = new String[size];
				for (int i = 0; i < size; i++) {
					sArray[i] = value.get(i).toString();
				}
				put(key, sArray);
			}
		}
	}

	/**
	 * Replaces the content only while the object is empty or absent: after put("a", 1) any JSON
	 * text is ignored, and text that fails to parse keeps the old object.
	 */
	public void put(String jsonString) {
		if (jsonString != null && (json == null || json.length() == 0)) {
			try {
				json = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}

	public static interface FromJson {

		/**
		 * Parse an entire json object out of a reader.
		 * 
		 * @param jr reader
		 * @return true if valid deserialization occurred
		 * @throws IOException
		 */
		public boolean read(JsonReader jr) throws IOException;
	}

	public static interface ToJson {
		public boolean write(JsonWriter jw) throws IOException;
	}

	public CrmObject(String jsonString) throws JSONException {
		this.json = new JSONObject(jsonString);
	}

	/**
	 * Init constructor
	 */
	public CrmObject(JSONObject object) {
		// Keeps the caller's object itself, so later put calls change it too.
		this.json = object;
	}
}
