/*
 * Reads and writes the default shared preferences through the app context, looking them up again
 * on every call.
 */
package com.velvitra.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvitra.app.VelviTraApp;

public class PrefsUtil {
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(VelviTraApp.getContext());
	}

	/**
	 * Each getter returns the default when the key is missing; a key stored with another type
	 * throws ClassCastException.
	 */
	public static int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static void putInt(String key, int value) {
		// apply writes to disk in the background, but a read right after already sees the new
		// value.
		prefs().edit().putInt(key, value).apply();
	}

	public static long getLong(String key, long defValue) {
		return prefs().getLong(key, defValue);
	}

	public static void putLong(String key, long value) {
		prefs().edit().putLong(key, value).apply();
	}

	public static String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}
}
