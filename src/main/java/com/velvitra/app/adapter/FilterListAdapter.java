/*
 * Base adapter for a row of image icons, one per drawable resource id, with at most one position
 * highlighted. Subclasses supply the icon array and may replace getItem or the view.
 */
package com.velvitra.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class FilterListAdapter extends BaseAdapter {
	/**
	 * Opaque ARGB colour for the highlighted background; every other position gets 0, which is
	 * fully transparent.
	 */
	static final int SELECTED_COLOR = 0xFFFF4081;
	final Context context;
	private final int[] icons;
	private final int layoutRes;
	/**
	 * -1 means nothing is highlighted, since no position can equal it.
	 */
	private int selected = -1;

	public FilterListAdapter(Context context, int[] icons, int layoutRes) {
		this.context = context;
		this.icons = icons;
		this.layoutRes = layoutRes;
	}

	/**
	 * Only stores the index; the list does not redraw until someone calls notifyDataSetChanged,
	 * which the tab subclass does.
	 */
	public void setSelected(int position) {
		selected = position;
	}

	@Override
	public int getCount() {
		return icons.length;
	}

	@Override
	public Object getItem(int position) {
		return icons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused as they are, so the layout must inflate to a bare ImageView or
		// the cast fails. Image and background are both set on every call, so a recycled view
		// never keeps an old highlight.
		ImageView view = (ImageView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(layoutRes, parent, false));
		view.setImageResource(icons[position]);
		view.setBackgroundColor(position == selected ? SELECTED_COLOR : 0);
		return view;
	}
}
