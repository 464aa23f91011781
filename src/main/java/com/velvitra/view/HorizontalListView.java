/*
 * A horizontally scrolling row that makes one child view per adapter item inside a single
 * LinearLayout and rebuilds all of them whenever the adapter reports a change. A click on a child
 * goes to the item click listener with the child's position.
 */
package com.velvitra.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HorizontalListView extends HorizontalScrollView {
	/**
	 * The only child; HorizontalScrollView allows just one.
	 */
	private final LinearLayout row;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener listener;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		addView(row);
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		// The observer is registered on every adapter passed in, and the row fills at once.
		adapter.registerDataSetObserver(observer);
		fill();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Removes every child and asks for fresh views, passing null so none are reused; an adapter
	 * must be set before this runs.
	 */
	private void fill() {
		row.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A final copy, so each click handler keeps its own position.
			final int position = i;
			View child = adapter.getView(i, null, row);
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so one set after fill still receives
					// clicks.
					if (listener != null) {
						// There is no AdapterView to pass, so the parent is null and the position
						// doubles as the id.
						listener.onItemClick(null, v, position, position);
					}
				}
			});
			row.addView(child);
		}
	}
}
