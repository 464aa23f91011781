package com.velvitra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.idl.facesdk.FaceInfo;
import com.camera.black.cat.sticker.R;
import com.velvitra.app.activity.MainActivity;
import com.velvitra.render.filter.Filter;
import com.velvitra.sticker.engine.StickerEngine;
import com.velvitra.utils.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void cameras() {
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			ShadowCamera.addCameraInfo(id, info);
		}
		shadowOf(sensorManager()).addSensor(sensor);
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService("sensor");
	}

	void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle(1000);
	}

	/** Lets the camera and sensor threads finish their work, then runs the main thread for ms. */
	static void idle(long ms) {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	<T> T field(Object object, String name) {
		return ReflectionHelpers.getField(object, name);
	}

	@Test
	public void starts() throws Exception {
		start();
		for (Field view : MainActivity.class.getDeclaredFields()) {
			if (View.class.isAssignableFrom(view.getType()) && !view.getName().startsWith("g")) {
				view.setAccessible(true);
				assertNotNull(view.getName(), view.get(activity));
			}
		}
		assertEquals(activity.getString(R.string.long_press_record_tip),
				ShadowToast.getTextOfLatestToast());
		this.<TimerTask>field(activity, "teachTipTask").run();
		idle(0);
		assertTrue(this.<Dialog>field(activity, "teachTipDialog").isShowing());
		controller.pause().stop().destroy();

		PrefsUtil.putInt("pref_teach_tip", 1);
		start();
		assertEquals(2, PrefsUtil.getInt("pref_teach_tip", 0));
		assertFalse(this.<Boolean>field(activity, "teachTipPending"));
		start();
		assertEquals(0, PrefsUtil.getInt("pref_teach_tip", 1));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	void frame(byte[] nv21) {
		shadowOf(camera()).invokePreviewCallback(nv21);
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[3]).build());
	}

	Camera camera() {
		return field(field(activity, "cameraManager"), "camera");
	}

	/** A 640 x 480 reddish frame, dark but for a bright size x size square at (left, top). */
	static byte[] nv21(int left, int top, int size) {
		byte[] data = new byte[640 * 480 * 3 / 2];
		Arrays.fill(data, 0, 640 * 480, (byte) 30);
		for (int i = 640 * 480; i < data.length; i += 2) {
			data[i] = (byte) 180;
			data[i + 1] = (byte) 128;
		}
		for (int y = top; y < top + size; y++) {
			Arrays.fill(data, y * 640 + left, y * 640 + left + size, (byte) 220);
		}
		return data;
	}

	@Test
	public void opensSwitchesAndFocusesTheCamera() {
		start();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		View preview = activity.findViewById(R.id.face_camera_preview);
		int width = preview.getWidth(), top = Math.round(56 * activity.getResources().getDisplayMetrics().density);
		int[][] layouts = {{width * 640 / 480, top}, {width, top}, {width * 640 / 480, 0}};
		for (int[] layout : layouts) {
			activity.findViewById(R.id.btn_aspect_ratio).performClick();
			idle(1000);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview.getLayoutParams();
			assertEquals(layout[0], params.height);
			assertEquals(layout[1], params.topMargin);
		}
		View camera = activity.findViewById(R.id.btn_camera_switch);
		camera.performClick();
		idle(1000);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertFalse(this.<Boolean>field(preview, "front"));
		camera.performClick();
		idle(1000);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		byte[] frame = nv21(0, 0, 10);
		shadowOf(camera()).invokePreviewCallback(frame);
		assertFalse(shadowOf(camera()).getAddedCallbackBuffers().contains(frame));
		frame(nv21(0, 0, 10));
		assertTrue(shadowOf(camera()).getAddedCallbackBuffers().contains(frame));

		ShadowCamera.ShadowParameters parameters = Shadow.extract(camera().getParameters());
		parameters.setMaxNumFocusAreas(1);
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 4f, 0, 0));
		idle(200);
		View focus = activity.findViewById(R.id.focus_iv);
		assertEquals(View.VISIBLE, focus.getVisibility());
		assertEquals(width / 4f, focus.getX() + focus.getWidth() / 2f, 1);
		// The front camera's sensor x runs down the view; its y across, mirrored.
		Rect area = camera().getParameters().getFocusAreas().get(0).rect;
		assertEquals(new Rect(-1000, -600, -800, -400), area);
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

		Camera opened = camera();
		controller.pause();
		idle(0);
		assertTrue(shadowOf(opened).isReleased());
		assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
	}

	@Test
	public void tracksFacesAndDrawsTheSticker() {
		start();
		// The front camera's picture: the frame turned a quarter clockwise and mirrored.
		assertFace(70, 130);
		Bitmap cover = field(activity, "faceCoverBitmap");
		assertEquals(0xFFFF00FF, cover.getPixel(70, 130 - 36));
		this.<OrientationEventListener>field(activity, "orientationListener").onOrientationChanged(90);
		assertFace(70, 130);
		activity.findViewById(R.id.btn_camera_switch).performClick();
		idle(1000);
		assertFace(409, 130);
		frame(nv21(0, 0, 0));
		assertEquals(0, MainActivity.faceInfos.length);
		assertEquals(0, this.<Bitmap>field(activity, "faceCoverBitmap").getPixel(409, 94));
	}

	void assertFace(int x, int y) {
		frame(nv21(100, 40, 60));
		FaceInfo face = MainActivity.faceInfos[0];
		assertEquals(x, face.centerX, 3);
		assertEquals(y, face.centerY, 3);
		assertEquals(60, face.width, 3);
	}

	@Test
	public void switchesStickers() {
		start();
		ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sticker_listview)).getChildAt(0);
		assertEquals(2, list.getChildCount());
		list.getChildAt(1).performClick();
		StickerEngine engine = field(activity, "stickerEngine");
		assertEquals("glasses", engine.getCurrentSticker());
		frame(nv21(100, 40, 60));
		// glasses need the SDM align method, whose faces have 7 landmarks.
		assertEquals(14, MainActivity.faceInfos[0].landmarks.length);
		list.getChildAt(1).performClick();
		assertEquals("none", engine.getCurrentSticker());
		controller.pause();
		assertNull(field(engine, "parts"));
		controller.resume();
		assertNotNull(field(engine, "parts"));
	}

	@Test
	public void filtersAndBeautyChangeThePicture() {
		start();
		View preview = activity.findViewById(R.id.face_camera_preview);
		View filters = activity.findViewById(R.id.filter_listview);
		activity.findViewById(R.id.btn_filter).performClick();
		assertEquals(View.VISIBLE, filters.getVisibility());
		ViewGroup list = (ViewGroup) ((ViewGroup) filters).getChildAt(0);
		assertEquals(4, list.getChildCount());
		list.getChildAt(1).performClick();
		int gray = picture(10, 10);
		assertEquals(Color.red(gray), Color.green(gray), 2);
		list.getChildAt(0).performClick();
		int original = picture(10, 10);
		assertTrue(Color.red(original) > Color.green(original) + 60);

		swipe(preview, -1);
		assertEquals(1, this.<Filter>field(preview, "filter").index);
		assertEquals(0xFFFF4081, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		assertFalse(this.<Boolean>field(activity, "filterPanelShown"));

		int beauty = picture(70, 110);
		idle(0);
		activity.findViewById(R.id.btn_beauty).performClick();
		assertNotEquals(beauty, picture(70, 110));
		ImageView icon = activity.findViewById(R.id.btn_beauty);
		assertEquals(R.drawable.beauty_off_white, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	int picture(int x, int y) {
		frame(nv21(100, 40, 60));
		return this.<Bitmap>field(activity.findViewById(R.id.face_camera_preview), "picture").getPixel(x, y);
	}

	static void swipe(View view, int direction) {
		for (int i = 0; i < 3; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 200 + direction * i * 50, 300, 0));
		}
	}
}
