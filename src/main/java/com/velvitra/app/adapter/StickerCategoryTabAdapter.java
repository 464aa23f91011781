/*
 * Icon tab strip for sticker categories. Each category's ic value is looked up by name as a
 * drawable in this app's package, and selecting a tab redraws the strip at once.
 */
package com.velvitra.app.adapter;

import android.content.Context;

import com.camera.black.cat.sticker.R;
import com.velvitra.network.entity.StickerCategoryEntity;

import java.util.List;

public class StickerCategoryTabAdapter extends FilterListAdapter {
	public StickerCategoryTabAdapter(Context context, List<StickerCategoryEntity> categories) {
		super(context, icons(context, categories), R.layout.face_item);
	}

	private static int[] icons(Context context, List<StickerCategoryEntity> categories) {
		int[] icons = new int[categories.size()];
		for (int i = 0; i < icons.length; i++) {
			// getIdentifier returns 0 when no drawable has that name.
			icons[i] = context.getResources().getIdentifier(String.valueOf(categories.get(i).getIc()),
					"drawable", context.getPackageName());
		}
		return icons;
	}

	@Override
	public void setSelected(int position) {
		super.setSelected(position);
		// The base class only stores the index, so this subclass redraws straight away.
		notifyDataSetChanged();
	}
}
