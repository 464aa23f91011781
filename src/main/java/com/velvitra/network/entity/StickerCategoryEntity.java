/*
 * Holds one sticker category: a type code, the package of an app it points to, an icon name and
 * the category's sticker entries.
 */
package com.velvitra.network.entity;

import java.util.List;

// t: 1 stickers, 2 another app, 3 an installed theme pack; ic: a drawable name.
public class StickerCategoryEntity {
	private int t;
	/**
	 * Package name of the app or theme pack that a category of type 2 or 3 refers to.
	 */
	private String pkg;
	private String ic;
	private List<StickerDetailEntity> d;

	public int getT() {
		return t;
	}

	public void setT(int t) {
		this.t = t;
	}

	public String getPkg() {
		return pkg;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public String getIc() {
		return ic;
	}

	public void setIc(String ic) {
		this.ic = ic;
	}

	/**
	 * Returns the list itself, not a copy, and null when nothing filled d.
	 */
	public List<StickerDetailEntity> getD() {
		return d;
	}
}
