/*
 * Builds one pager page per sticker category. Type 1 categories list a default StickerDetailEntity
 * followed by the category's sticker details. Type 3 categories list a theme entry with a null
 * name, then one entry per top-level folder under the "sticker" assets of the package the category
 * names. Any other type, or a category that yields no items, gets a blank View. Each non-empty
 * page is a horizontal list whose adapter is registered with the shared StickerSelectionHelper, so
 * a selection on any page refreshes all of them.
 */
package com.velvitra.app.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.camera.black.cat.sticker.R;
import com.velvitra.network.api.NetworkManager;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.network.entity.ThemeStickerEntity;
import com.velvitra.view.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

public class StickerCategoryPagerAdapter extends PagerAdapter {
	private final List<StickerCategoryEntity> categories;
	private final StickerSelectionHelper helper;

	public StickerCategoryPagerAdapter(List<StickerCategoryEntity> categories,
			StickerSelectionHelper helper) {
		this.categories = categories;
		this.helper = helper;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are their own keys, because instantiateItem returns the very view it added.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		StickerCategoryEntity category = categories.get(position);
		// Blank fallback, so the pager still has a view at this position when nothing can be
		// listed.
		View page = new View(container.getContext());
		List<Object> items = new ArrayList<>();
		if (category.getT() == 1) {
			items.add(new StickerDetailEntity());
			if (category.getD() != null) {
				items.addAll(category.getD());
			}
		} else if (category.getT() == 3) {
			items.add(new ThemeStickerEntity(category.getPkg(), null));
			try {
				List<String> names = new ArrayList<>();
				// Reads the other package's assets through a package context. If that package is
				// not installed, createPackageContext throws, and the catch leaves only the first
				// entry on the page.
				for (String path : container.getContext().createPackageContext(category.getPkg(), 0)
						.getAssets().list("sticker")) {
					// Robolectric lists every file below the folder.
					String name = path.split("/")[0];
					// Several paths can share a first segment; names keeps each one once, in
					// listing order, so "cat/1.png" and "cat/2.png" add a single "cat" entry.
					if (!names.contains(name)) {
						names.add(name);
						items.add(new ThemeStickerEntity(category.getPkg(), name));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Items are empty only for types other than 1 and 3.
		if (!items.isEmpty()) {
			HorizontalListView list = new HorizontalListView(container.getContext(), null);
			PageAdapter adapter = new PageAdapter(items);
			list.setAdapter(adapter);
			list.setOnItemClickListener(adapter);
			// Registered so that a selection made on any page refreshes this one too.
			helper.addPage(adapter);
			page = list;
		}
		// The pager expects instantiateItem to have added the page to the container itself.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Adapter and click handler for one page. A page holds only StickerDetailEntity items or only
	 * ThemeStickerEntity items, never a mix, as instantiateItem fills it.
	 */
	private class PageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private final List<Object> items;

		PageAdapter(List<Object> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = items.get(position);
			// Anything that is not a theme sticker is cast to StickerDetailEntity, which matches
			// how the items list is built.
			String name = item instanceof ThemeStickerEntity ? ((ThemeStickerEntity) item).getStickerName()
					: ((StickerDetailEntity) item).getN();
			// A new TextView is created on every call; convertView is not reused.
			TextView view = new TextView(parent.getContext());
			// A null name is shown as the sticker_none string.
			view.setText(name == null ? parent.getContext().getString(R.string.sticker_none) : name);
			view.setPadding(24, 24, 24, 24);
			// Highlighting compares names with the helper's shared selection, so equally named
			// entries on different pages light up together.
			view.setBackgroundColor(name != null && name.equals(helper.selected) ? FilterListAdapter.SELECTED_COLOR : 0);
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			Object item = items.get(position);
			// Theme stickers are selected at once, with no download step.
			if (item instanceof ThemeStickerEntity) {
				helper.selectThemeSticker(view, (ThemeStickerEntity) item);
				return;
			}
			final StickerDetailEntity sticker = (StickerDetailEntity) item;
			// A none entry or status 3 selects at once. Status 0 starts a download that selects
			// the sticker when its callback runs. Any other status ignores the tap.
			if (sticker.isNone() || sticker.getDownStatus() == 3) {
				helper.selectSticker(view, sticker);
			} else if (sticker.getDownStatus() == 0) {
				// NetworkManager posts this callback to the main thread only after the downloaded
				// folder was renamed into place, so a failed download never selects.
				NetworkManager.getInstance().download(sticker, new Runnable() {
					@Override
					public void run() {
						helper.selectSticker(view, sticker);
					}
				});
				notifyDataSetChanged();
			}
		}
	}
}
