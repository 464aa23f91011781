/*
 * Finds installed theme packs and names their sticker folders.
 */
package com.velvitra.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.velvitra.app.VelviTraApp;

import java.util.ArrayList;
import java.util.List;

public class ThemeStickerUtil {
	public static List<String> getInstalledThemePackages() {
		Context context = VelviTraApp.getContext();
		List<String> packages = new ArrayList<>();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			// A theme pack is any installed package whose name is this app's package name plus a
			// dot and more, so this app itself is not included.
			if (info.packageName.startsWith(context.getPackageName() + ".")) {
				packages.add(info.packageName);
			}
		}
		return packages;
	}

	public static String getThemeIcon() {
		// Always the same drawable name.
		return "theme_gift";
	}

	public static String getStickerPath(String name) {
		// Asset path inside a pack, matching the sticker/ folder StickerEngine reads from.
		return "sticker/" + name;
	}
}
