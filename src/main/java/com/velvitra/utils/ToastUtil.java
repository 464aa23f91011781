/*
 * Shows toasts from the app context through one shared instance, so callers need no activity;
 * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
 */
package com.velvitra.utils;

import android.widget.Toast;

import com.velvitra.app.VelviTraApp;

public class ToastUtil {
	private static final ToastUtil INSTANCE = new ToastUtil();

	public static ToastUtil getInstance() {
		return INSTANCE;
	}

	public void show(String text, int duration) {
		Toast.makeText(VelviTraApp.getContext(), text, duration).show();
	}
}
