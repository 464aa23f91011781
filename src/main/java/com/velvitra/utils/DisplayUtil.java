/*
 * Reads display metrics from the app context on each call.
 */
package com.velvitra.utils;

import android.util.DisplayMetrics;

import com.velvitra.app.VelviTraApp;

public class DisplayUtil {
	private static DisplayMetrics metrics() {
		return VelviTraApp.getContext().getResources().getDisplayMetrics();
	}

	public static float dpToPx(float dp) {
		// Example: 56 dp at density 2 is 112 px; the result is not rounded.
		return dp * metrics().density;
	}

	public static int getScreenWidth() {
		return metrics().widthPixels;
	}
}
