/*
 * Alert dialog showing the long-press record tip with one OK button.
 */
package com.velvitra.view;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.camera.black.cat.sticker.R;

public class TeachTipDialog extends AlertDialog {
	public TeachTipDialog(Context context) {
		super(context);
		setMessage(context.getString(R.string.long_press_record_tip));
		// A null listener means OK only dismisses the dialog.
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
	}
}
