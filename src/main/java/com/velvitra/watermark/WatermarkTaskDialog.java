/*
 * Alert dialog that hosts one ad view inside a frame and has a cancel button.
 */
package com.velvitra.watermark;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velvitra.ad.core.AdView;

// When not cancelable, only its close button closes it.
public class WatermarkTaskDialog extends AlertDialog {
	private final FrameLayout body;

	public WatermarkTaskDialog(Activity activity, boolean cancelable) {
		super(activity);
		body = new FrameLayout(activity);
		setView(body);
		setCancelable(cancelable);
		// A null listener means the button only dismisses the dialog.
		setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (OnClickListener) null);
	}

	public void setAd(AdView ad) {
		// A view can have only one parent, so the ad leaves any earlier one first; it then
		// replaces whatever the frame held.
		if (ad.getParent() != null) {
			((ViewGroup) ad.getParent()).removeView(ad);
		}
		body.removeAllViews();
		body.addView(ad);
	}
}
