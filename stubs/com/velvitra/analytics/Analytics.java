package com.velvitra.analytics;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each event goes to the log under
 * the tag "Analytics".
 */
public class Analytics {
	public static void logEvent(String category, String action) {
		Log.i("Analytics", category + "|" + action);
	}

	public static void logEventWithLabel(String category, String action, String label) {
		Log.i("Analytics", category + "|" + action + "|" + label);
	}
}
