/*
 * Immutable pair of a theme pack's package name and one of its sticker names; isNone is true only
 * when the sticker name is null.
 */
package com.velvitra.network.entity;

public class ThemeStickerEntity {
	private final String pkgName;
	private final String stickerName;

	public ThemeStickerEntity(String pkgName, String stickerName) {
		this.pkgName = pkgName;
		this.stickerName = stickerName;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getStickerName() {
		return stickerName;
	}

	public boolean isNone() {
		return stickerName == null;
	}
}
