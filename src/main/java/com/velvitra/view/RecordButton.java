/*
 * Tells a tap from a hold: a touch held for the long-press timeout starts recording and its
 * release stops it with the elapsed time, while a shorter tap takes a photo. Subclasses draw it
 * and read recording.
 */
package com.velvitra.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class RecordButton extends View {
	/**
	 * protected so subclasses can draw the state.
	 */
	protected boolean recording;
	private long recordStart;
	private RecordListener listener;
	/**
	 * Posted on touch down and removed on release, so it runs only if the finger stays down for
	 * the whole timeout.
	 */
	private final Runnable startRecording = new Runnable() {
		@Override
		public void run() {
			recording = true;
			// uptimeMillis is not moved by wall-clock changes, so the measured duration holds.
			recordStart = SystemClock.uptimeMillis();
			invalidate();
			listener.onRecordStart();
		}
	};

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(RecordListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// The listener must be set before touches arrive, as every path calls it without a
			// check.
			postDelayed(startRecording, ViewConfiguration.getLongPressTimeout());
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			removeCallbacks(startRecording);
			// A cancel while recording still stops it, but a cancel before the timeout takes no
			// photo.
			if (recording) {
				recording = false;
				invalidate();
				// Milliseconds since recordStart, cast to int.
				listener.onRecordStop((int) (SystemClock.uptimeMillis() - recordStart));
			} else if (action == MotionEvent.ACTION_UP) {
				listener.onTakePhoto();
			}
		}
		// Consumes every event, so the up event that ends a hold always arrives.
		return true;
	}

	public interface RecordListener {
		void onRecordStart();

		void onRecordStop(int recordingDurationInMillis);

		void onTakePhoto();
	}
}
