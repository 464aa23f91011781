/*
 * Centres a marker view on a touch point and hides it 800 ms later. A new touch cancels the
 * pending hide, so the marker always gets its full delay.
 */
package com.velvitra.camera;

import android.view.View;

public class FocusIndicator {
	private final View view;
	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			view.setVisibility(View.INVISIBLE);
		}
	};

	public FocusIndicator(View view) {
		this.view = view;
	}

	public void showAt(float x, float y) {
		// Uses the view's current size, so before the first layout the width and height are 0 and
		// the marker's corner lands on the point.
		view.setX(x - view.getWidth() / 2f);
		view.setY(y - view.getHeight() / 2f);
		view.setVisibility(View.VISIBLE);
		view.removeCallbacks(hide);
		view.postDelayed(hide, 800);
	}
}
