/*
 * Holds the single selected sticker name, shared by the sticker list and every registered category
 * page. Each select method records the name, highlights the matching row of the sticker list,
 * refreshes all pages so they redraw against the new name, and then reports the choice to the
 * listener. The sticker list adapter and the listener must both be set before any selection, since
 * mark and the callback dereference them.
 */
package com.velvitra.app.adapter;

import android.view.View;
import android.widget.BaseAdapter;

import com.velvitra.app.adapter.StickerListAdapter.StickerItem;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.network.entity.ThemeStickerEntity;

import java.util.ArrayList;
import java.util.List;

public class StickerSelectionHelper {
	private StickerListAdapter stickerListAdapter;
	private StickerSelectListener listener;
	private final List<BaseAdapter> pages = new ArrayList<>();
	/**
	 * Package-private so page adapters can read it while drawing. It is null when the chosen entry
	 * has no name.
	 */
	String selected;

	public void setStickerListAdapter(StickerListAdapter adapter) {
		stickerListAdapter = adapter;
	}

	public void setListener(StickerSelectListener listener) {
		this.listener = listener;
	}

	void addPage(BaseAdapter page) {
		pages.add(page);
	}

	public void selectSticker(View view, String name) {
		mark(name);
		listener.onStickerNameSelected(view, name);
	}

	void selectSticker(View view, StickerDetailEntity sticker) {
		mark(sticker.getN());
		listener.onStickerSelected(view, sticker);
	}

	void selectThemeSticker(View view, ThemeStickerEntity sticker) {
		mark(sticker.getStickerName());
		listener.onThemeStickerSelected(view, sticker);
	}

	private void mark(String name) {
		selected = name;
		int index = -1;
		// The loop keeps going after a match, so with duplicate names the last one wins: names [a,
		// b, a] with "a" give index 2. No match leaves -1, which clears the highlight.
		for (int i = 0; i < stickerListAdapter.getCount(); i++) {
			// equals is called on the item's name, so a null selection never matches.
			if (((StickerItem) stickerListAdapter.getItem(i)).name.equals(name)) {
				index = i;
			}
		}
		stickerListAdapter.setSelected(index);
		// The base setSelected does not redraw, so the list is refreshed here explicitly.
		stickerListAdapter.notifyDataSetChanged();
		for (BaseAdapter page : pages) {
			page.notifyDataSetChanged();
		}
	}

	public interface StickerSelectListener {
		void onStickerSelected(View v, StickerDetailEntity sticker);

		void onStickerNameSelected(View v, String sticker);

		void onThemeStickerSelected(View v, ThemeStickerEntity sticker);
	}
}
