/*
 * Draws the record button as a filled circle as large as the view allows, red while recording and
 * another fixed colour otherwise.
 */
package com.velvitra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class RecordButton2 extends RecordButton {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RecordButton2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// RecordButton invalidates on every change of recording, so this reruns with the right
		// colour.
		paint.setColor(recording ? Color.RED : 0xFFFF8A80);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
	}
}
