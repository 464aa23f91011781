/*
 * Sticker icon list built on FilterListAdapter. Each item either carries a bundled icon resource
 * or, once downloaded, has its icon read from icon.png in its folder under the sticker directory.
 * addDownloadedStickers scans that directory and appends one downloaded item per finished folder.
 */
package com.velvitra.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvitra.app.VelviTraApp;
import com.velvitra.sticker.engine.StickerEngine;

import java.io.File;
import java.util.List;

public class StickerListAdapter extends FilterListAdapter {
	private final List<StickerItem> items;

	public StickerListAdapter(Context context, List<StickerItem> items, int layoutRes) {
		// The icon ids are copied once here, so getCount stays at the size the list had now, even
		// if items are added to it later.
		super(context, icons(items), layoutRes);
		this.items = items;
	}

	private static int[] icons(List<StickerItem> items) {
		int[] icons = new int[items.size()];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = items.get(i).iconResId;
		}
		return icons;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class sets the resource icon and the highlight first. Downloaded items then
		// replace the image with a bitmap decoded from disk on every call.
		ImageView view = (ImageView) super.getView(position, convertView, parent);
		StickerItem item = items.get(position);
		if (item.downloaded) {
			view.setImageBitmap(BitmapFactory.decodeFile(
					new File(StickerEngine.getStickerDir(context), item.name + "/icon.png").getPath()));
		}
		return view;
	}

	public static void addDownloadedStickers(List<StickerItem> items) {
		File[] dirs = StickerEngine.getStickerDir(VelviTraApp.getContext()).listFiles();
		// listFiles returns null when the directory is missing or cannot be read.
		if (dirs != null) {
			for (File dir : dirs) {
				// NetworkManager writes into name.part and renames the folder to the bare name
				// only when it is complete, so .part folders are skipped.
				if (!dir.getName().endsWith(".part")) {
					StickerItem item = new StickerItem();
					item.name = dir.getName();
					// iconResId stays 0; the icon comes from disk in getView instead.
					item.downloaded = true;
					items.add(item);
				}
			}
		}
	}

	public static class StickerItem {
		public String name;
		public int iconResId;
		public boolean downloaded;
	}
}
