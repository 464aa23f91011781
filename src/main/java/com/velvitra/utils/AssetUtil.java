/*
 * Reads whole streams into memory, with a helper for text assets.
 */
package com.velvitra.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtil {
	/**
	 * Returns an empty string, not null, when the asset is missing or unreadable; the stream is
	 * closed either way.
	 */
	public static String readAssetText(Context context, String fileName) {
		try (InputStream in = context.getAssets().open(fileName)) {
			return new String(readAll(in), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Reads until the stream ends and leaves closing it to the caller.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
