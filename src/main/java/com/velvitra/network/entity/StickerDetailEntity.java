/*
 * Describes one downloadable sticker by its name n, with strings v and u, and works out from the
 * disk and the network manager whether it is ready.
 */
package com.velvitra.network.entity;

import com.velvitra.app.VelviTraApp;
import com.velvitra.network.api.NetworkManager;
import com.velvitra.sticker.engine.StickerEngine;

import java.io.File;

public class StickerDetailEntity {
	private String n;
	private String v;
	private String u;

	public String getN() {
		return n;
	}

	public String getV() {
		return v;
	}

	public String getU() {
		return u;
	}

	public boolean isNone() {
		return n == null;
	}

	/**
	 * Returns 3 when a folder named n exists in the sticker folder, else 1 while NetworkManager
	 * reports n downloading, else 0.
	 */
	public int getDownStatus() {
		if (new File(StickerEngine.getStickerDir(VelviTraApp.getContext()), n).isDirectory()) {
			return 3;
		}
		return NetworkManager.getInstance().isDownloading(n) ? 1 : 0;
	}
}
