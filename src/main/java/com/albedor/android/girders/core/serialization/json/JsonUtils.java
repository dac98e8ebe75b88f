package com.albedor.android.girders.core.serialization.json;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

	private static final String LOG_TAG = "JSONUtils";

	// Utility class, prevent instantiation.
	private JsonUtils() {
	}

	/**
	 * Obtains an optional JSONArray from a JSONObject.
	 * <p>
	 * If the array is found, but can not be parsed, <code>null</code> is returned and an error is logged.
	 *
	 * @param jsonObject
	 *            JSONObject - JSONObject to extract array from
	 * @param key
	 *            String - key under which the array can be found
	 * @return JSONArray - The array for the given key or <code>null</code> if it could not be extracted, or it
	 *         does not exist
	 */
	public static JSONArray getOptionalArray(JSONObject jsonObject, String key) {
		JSONArray result = null;

		// has() is checked first, so a missing key gives null with nothing logged; only a key that
		// is present but unusable is logged as an error.
		if (jsonObject.has(key)) {
			try {
				result = jsonObject.getJSONArray(key);
			} catch (JSONException e) {
				Log.e(LOG_TAG, key + " was found, but can not be parsed. " + "(It might not be an array).", e);
			}
		}

		return result;
	}

	/**
	 * Obtains an optional String from a JSONObject.
	 * <p>
	 * If the string is found, but can not be parsed, <code>null</code> is returned and an error is logged.
	 *
	 * @param jsonObject
	 *            JSONObject - JSONObject to extract string from
	 * @param key
	 *            String - key under which the string can be found
	 * @return String - The string for the given key or <code>null</code> if it could not be extracted, or it
	 *         does not exist
	 */
	public static String getOptionalString(JSONObject jsonObject, String key) {
		String result = null;

		// A value that is present but not a string may still be turned into its string form by
		// org.json, so numbers and booleans come back as text.
		if (jsonObject.has(key)) {
			try {
				result = jsonObject.getString(key);
			} catch (JSONException e) {
				Log.e(LOG_TAG, key + " was found, but failed to be parsed.", e);
			}
		}

		return result;
	}

	/**
	 * Tries to retrieve an optional integer. If it is not present, the default value is returned.
	 *
	 * @param jsonObject
	 *            JSONObject
	 * @param elementName
	 *            String
	 * @param defaultValue
	 *            int
	 * @return int
	 */
	public static int getOptionalInteger(JSONObject jsonObject, String elementName, int defaultValue) {
		Integer value = null;
		// Reads the value as a string first so that both 5 and "5" give 5; anything that does not
		// parse, such as "5.0" or "abc", falls back to the default.
		String strValue = getOptionalString(jsonObject, elementName);
		if (strValue != null) {
			try {
				value = Integer.parseInt(strValue);
			} catch (NumberFormatException e) {
				// Logged only at verbose level, because a bad value quietly becomes the default.
				Log.v(LOG_TAG, elementName + " can not be converted to integer.", e);
			}
		}

		if (value == null) {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Retrieves an optional boolean from the given jsonObject. If the value is not available, the given default value will be taken.
	 *
	 * @param jsonObject
	 *            the json object holding the value information
	 * @param elementName
	 *            the name of the boolean value
	 * @param defaultValue
	 *            the default value, that is used, if the value is not found in the structure
	 * @return the value of the field, it either the parsed boolean or the given default value
	 */
	public static boolean getOptionalBoolean(JSONObject jsonObject, String elementName, boolean defaultValue) {
		boolean value;
		// When the key is missing the default is used; when the value is not a boolean, the string
		// fallback below then treats any text other than "true" as false, not as the default.
		if (jsonObject.has(elementName)) {
			try {
				value = jsonObject.getBoolean(elementName);
			} catch (JSONException e1) {
				// also try to get the boolean from the string representation
				value = getOptionalBooleanFromString(jsonObject, elementName, defaultValue);
			}
		} else {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Obtains an optional String List from a JSONObject.
	 * <p>
	 * If the list is available, it will be matched to a String List
	 *
	 * @param jsonObject
	 *            JSONObject - JSONObject to extract the List from
	 * @param key
	 *            String - key under which the list can be found
	 * @return List - The list for the given key or <code>null</code> if it could not be extracted, or it does not
	 *         exist
	 */
	public static List<String> getOptionalStringList(JSONObject jsonObject, String key) {
		List<String> list = null;
		if (jsonObject.has(key)) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray(key);
				int length = jsonArray.length();
				// An empty array gives null, the same as a missing key, so callers never get an
				// empty list.
				if (length > 0) {
					list = new ArrayList<String>();
					for (int i = 0; i < length; i++) {
						list.add(jsonArray.getString(i));
					}
				}
			} catch (JSONException e) {
				// If any element fails, nothing added so far is returned; the whole list is
				// dropped and null comes back.
				Log.e(LOG_TAG, key + " can not be parsed to List<String>", e);
			}
		}
		return list;
	}

	/**
	 * Searches for a JSONObject inside the json array. If the object is found it is returned.
	 *
	 * If object was not found - null is returned
	 *
	 * @param jsonArray
	 * @param key
	 *            String
	 * @param expectedValue
	 *            String
	 * @return Object
	 */
	public static JSONObject searchObjectInArray(JSONArray jsonArray, String key, String expectedValue) {
		JSONObject foundObject = null;
		JSONObject tempObject;
		String value;
		int arrayLength = jsonArray.length();
		for (int i = 0; i < arrayLength; i++) {
			try {
				// Elements that are not objects or lack the key throw here and are skipped, so the
				// search goes on to the next element.
				tempObject = (JSONObject) jsonArray.get(i);
				value = tempObject.getString(key);
				// expectedValue must not be null: a null here throws outside the try on every
				// element, and that exception is swallowed in the same way.
				if (expectedValue.equals(value)) {
					foundObject = tempObject;
					// The first match wins; later duplicates are never looked at.
					break;
				}
			} catch (Exception e) {
				Log.v(LOG_TAG, "Could not find: " + expectedValue, e);
			}
		}
		return foundObject;
	}

	/**
	 * Searches for a JSONObject inside the json array. If the object is found the property specified in outputKey is
	 * read and the corresponding value returned.
	 *
	 * If the json property could not be extracted, is does not exist - null is returned
	 *
	 * @param jsonArray
	 * @param key
	 *            String
	 * @param expectedValue
	 *            String
	 * @param outputKey
	 *            String
	 * @return Object
	 */
	public static String searchStringInArray(JSONArray jsonArray, String key, String expectedValue, String outputKey) {
		String result = null;
		JSONObject tempObject = searchObjectInArray(jsonArray, key, expectedValue);

		if (tempObject != null) {
			try {
				result = tempObject.getString(outputKey);
			} catch (Exception e) {
				Log.v(LOG_TAG, "Could not find: " + outputKey, e);
			}

		}
		return result;
	}

	/**
	 * Searches for a JSONArray inside the json array. If the object is found the property specified in outputKey is
	 * read and the corresponding value returned.
	 *
	 *
	 * @param jsonArray
	 * @param outputKey
	 *            String
	 * @return JSONArray
	 */
	public static JSONArray searchArrayInArray(JSONArray jsonArray, String outputKey) {
		JSONArray result = null;
		JSONObject tempObject;
		int arrayLength = jsonArray.length();

		// No break, so the last element holding outputKey wins; for example, if elements 0 and 2
		// both have it, element 2's array is returned.
		for (int i = 0; i < arrayLength; i++) {
			try {
				tempObject = (JSONObject) jsonArray.get(i);
				result = tempObject.getJSONArray(outputKey);
			} catch (Exception e) {
				Log.v(LOG_TAG, "Could not find: " + outputKey, e);
			}
		}
		return result;
	}

	/**
	 * Searches for a JSONArray inside the json array. If the object is found the property specified in outputKey is
	 * read and the corresponding value returned.
	 *
	 * If the json property could not be extracted, is does not exist - null is returned
	 *
	 * @param jsonArray
	 * @param key
	 *            String
	 * @param expectedValue
	 *            String
	 * @param outputKey
	 *            String
	 * @return JSONArray
	 */
	public static JSONArray searchArrayInArray(JSONArray jsonArray, String key, String expectedValue, String outputKey) {
		JSONArray result = null;
		JSONObject tempObject = searchObjectInArray(jsonArray, key, expectedValue);

		if (tempObject != null) {
			try {
				result = tempObject.getJSONArray(outputKey);
			} catch (Exception e) {
				Log.v(LOG_TAG, "Could not find: " + expectedValue, e);
			}
		}
		return result;
	}

	/**
	 * Tries to retrieve an optional boolean from a string. It checks if the boolean has been stringyfied and
	 * parses it from the string representation.
	 *
	 * @param jsonObject
	 *            the json object holding the value information
	 * @param elementName
	 *            the name of the boolean value
	 * @param defaultValue
	 *            the default value, that is used, if the value is not found in the structure
	 * @return true, if the value is parsed from the string representation as being "true" (ignoring case), the
	 *         default value if the value does not exist in the jsonObject, false otherwise.
	 */
	public static boolean getOptionalBooleanFromString(JSONObject jsonObject, String elementName, boolean defaultValue) {
		// The default is kept only when the key is missing; any string other than a
		// case-insensitive "true" parses to false.
		boolean value = defaultValue;
		String strValue = getOptionalString(jsonObject, elementName);
		if (strValue != null) {
			value = Boolean.parseBoolean(strValue);
		}

		return value;
	}

}
