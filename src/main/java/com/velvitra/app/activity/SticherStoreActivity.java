/*
 * Lists installable sticker packs. Category JSON comes from preferences, or from the bundled
 * list.json asset when nothing is stored, and is parsed into StickerCategoryEntity objects. Only
 * entries of type 2 that name a package are kept. Tapping a row passes that package to
 * PackageUtil.openOrDownload with the default source.
 */
package com.velvitra.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.velvitra.app.adapter.StickerCategoryTabAdapter;
import com.velvitra.network.JsonManager;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.utils.AssetUtil;
import com.velvitra.utils.PackageUtil;
import com.velvitra.utils.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class SticherStoreActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String json = PrefsUtil.getString("key_sticker_category", "");
		if (TextUtils.isEmpty(json)) {
			json = AssetUtil.readAssetText(this, "list.json");
		}
		// fromJson returns null on malformed JSON, so categories can be null; the list is then
		// simply empty.
		List<StickerCategoryEntity> categories = JsonManager.getInstance().fromJson(json,
				new TypeToken<List<StickerCategoryEntity>>() {}.getType());
		final List<StickerCategoryEntity> packs = new ArrayList<>();
		if (categories != null) {
			for (StickerCategoryEntity category : categories) {
				// Filtering keeps the original order, and the adapter is built from this same
				// list, so a row position indexes packs directly.
				if (category.getT() == 2 && !TextUtils.isEmpty(category.getPkg())) {
					packs.add(category);
				}
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new StickerCategoryTabAdapter(this, packs));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is safe to use here because adapter rows and packs were built from one
				// list.
				PackageUtil.openOrDownload(packs.get(position).getPkg(), PackageUtil.getDefaultSource());
			}
		});
		setContentView(list);
	}
}
