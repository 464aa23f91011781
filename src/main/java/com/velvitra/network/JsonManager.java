/*
 * Holds a single shared Gson instance. fromJson returns null instead of throwing when the text
 * cannot be parsed as the given type.
 */
package com.velvitra.network;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class JsonManager {
	private static final JsonManager INSTANCE = new JsonManager();
	private final Gson gson = new Gson();

	public static JsonManager getInstance() {
		return INSTANCE;
	}

	public <T> T fromJson(String json, Type type) {
		try {
			return gson.fromJson(json, type);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
