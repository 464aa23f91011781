/*
 * Listens to the accelerometer on its own handler thread and, on every reading, calls the host's
 * onPreviewFrame with itself. The reading's values are not passed on, so the host receives only a
 * tick at game rate. The generic constructor requires the host to be both a Context and the
 * listener.
 */
package com.velvitra.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

public class OrientationSensor implements SensorEventListener {
	private final SensorManager sensorManager;
	private final SensorFrameListener listener;
	private final HandlerThread thread = new HandlerThread("sensor");
	private final Handler handler;

	public <T extends Context & SensorFrameListener> OrientationSensor(T host) {
		sensorManager = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
		listener = host;
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	/**
	 * Events arrive on the sensor thread, so the host callback does not run on the main thread.
	 */
	public void start() {
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME, handler);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	/**
	 * Only ends the thread; stop is what unregisters the listener.
	 */
	public void release() {
		thread.quitSafely();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		listener.onPreviewFrame(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface SensorFrameListener {
		void onPreviewFrame(OrientationSensor orientationSensor);
	}
}
