/*
 * Parses JSON text with Gson into plain Java collections, recursing through nested objects and
 * arrays, so callers can read the result with map lookups alone.
 */
package com.td.three.mmb.pay.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text as maps: objects become HashMaps, arrays ArrayLists, values their text.
 */
public class JsonUtils {

	/** The JSON object in the text as a map, or null when the text is not a JSON object. */
	public static Map<String, Object> toMap(String json) {
		if (json == null) {
			return null;
		}
		try {
			JsonElement element = JsonParser.parseString(json);
			return element.isJsonObject() ? toMap(element.getAsJsonObject()) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static HashMap<String, Object> toMap(JsonObject object) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<String, JsonElement> e : object.entrySet()) {
			map.put(e.getKey(), toValue(e.getValue()));
		}
		return map;
	}

	private static Object toValue(JsonElement element) {
		if (element.isJsonObject()) {
			return toMap(element.getAsJsonObject());
		}
		if (element.isJsonArray()) {
			List<Object> list = new ArrayList<Object>();
			for (JsonElement item : (JsonArray) element) {
				list.add(toValue(item));
			}
			return list;
		}
		// Every primitive becomes a string, so 12 gives "12" and true gives "true"; a JSON null is
		// stored as a Java null in the map.
		return element.isJsonNull() ? null : element.getAsString();
	}
}
