/*
 * Keeps the application instance and a full-version flag, read from a boolean resource, in static
 * fields so any code can reach both without a Context of its own.
 */
package com.velvitra.app;

import android.app.Application;
import android.content.Context;

import com.camera.black.cat.sticker.R;

public class VelviTraApp extends Application {
	private static Context context;
	static boolean fullVersion;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		fullVersion = getResources().getBoolean(R.bool.full_version);
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext() {
		return context;
	}

	public static boolean isFullVersion() {
		return fullVersion;
	}
}
