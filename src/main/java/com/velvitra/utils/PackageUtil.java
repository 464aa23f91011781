/*
 * Asks the package manager about installed apps and sends the user to an app, or to its store page
 * with a utm_source referrer built from a name.
 */
package com.velvitra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.camera.black.cat.sticker.R;
import com.velvitra.app.VelviTraApp;

public class PackageUtil {
	/**
	 * getPackageInfo throws NameNotFoundException for a missing package, which becomes false.
	 */
	public static boolean isInstalled(String packageName) {
		try {
			VelviTraApp.getContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void openOrDownload(String packageName, String source) {
		Context context = VelviTraApp.getContext();
		// Null when the package has no launcher activity, not only when it is missing; the market:
		// details link then carries the source URL-encoded as its referrer.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ packageName + "&referrer=" + Uri.encode(source)));
		}
		// The app context is not an activity, so starting from it needs a new task.
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static String buildSource(String name) {
		// Example: "X" gives "utm_source=X", which openOrDownload encodes to utm_source%3DX.
		return "utm_source=" + name;
	}

	public static String getDefaultSource() {
		return buildSource(VelviTraApp.getContext().getString(R.string.app_name));
	}

	/**
	 * Returns 0 when this package's own info cannot be found.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Takes effect only right after a startActivity or finish call.
	 */
	public static void applyEnterTransition(Activity activity) {
		activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
	}
}
