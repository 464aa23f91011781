/*
 * Robolectric tests that drive MainActivity end to end with shadow cameras, sensors, loopers,
 * media codecs and audio: startup tips, camera switching and focus, face tracking, stickers,
 * filters, photos and videos, ads, and the two app editions. Fake NV21 frames go in through the
 * shadow camera's preview callback followed by a sensor event, and idle runs the other loopers'
 * work before the main one's, so each check sees the finished frame. Private state is read by
 * field name through reflection, so renaming a field in MainActivity or the views breaks these
 * tests.
 */
package com.velvitra.app;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.hardware.*;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.baidu.idl.facesdk.FaceInfo;
import com.camera.black.cat.sticker.R;
import com.velvitra.ad.core.*;
import com.velvitra.app.activity.*;
import com.velvitra.network.api.NetworkManager;
import com.velvitra.network.entity.*;
import com.velvitra.render.filter.Filter;
import com.velvitra.sticker.engine.StickerEngine;
import com.velvitra.utils.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * GOLD is installed as a theme pack in one test; SNAP is the other app that the pack edition
	 * offers and launches.
	 */
	static final String SNAP = "com.camera.snapfliter", GOLD = "com.camera.black.cat.sticker.gold";
	/** A 640 x 480 reddish frame, dark but for a bright 60 x 60 square at (100, 40); and a flat one. */
	static final byte[] FACE = nv21(60), FLAT = nv21(0);
	Application app = RuntimeEnvironment.getApplication();
	SensorManager sensors = (SensorManager) app.getSystemService("sensor");
	/**
	 * Registered in setup, so frame can send events to the activity's sensor listener.
	 */
	Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/**
	 * Camera 0 faces front (facing 1) and camera 1 faces back (facing 0), so startup is expected
	 * to open id 0 with the front flag set.
	 */
	@Before
	public void cameras() {
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = 1 - id;
			ShadowCamera.addCameraInfo(id, info);
		}
		shadowOf(sensors).addSensor(sensor);
		// ButterKnife takes no click until a post of the last one has run.
		ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
	}

	/**
	 * Luma is 30 everywhere but a size x size square of 220 at x 100, y 40; every chroma pair is V
	 * 180, U 128. Through compose's formula the background gives r = 30 + 1.402 * 52 ≈ 103, g = 30
	 * - 0.714 * 52 ≈ -7, clamped to 0, and b = 30.
	 */
	static byte[] nv21(int size) {
		byte[] data = new byte[640 * 480 * 3 / 2];
		Arrays.fill(data, 0, 640 * 480, (byte) 30);
		// Chroma starts after the 640 x 480 luma bytes, as V, U pairs.
		for (int i = 640 * 480; i < data.length; i += 2) {
			data[i] = (byte) 180;
			data[i + 1] = (byte) 128;
		}
		for (int y = 40; y < 40 + size; y++) {
			Arrays.fill(data, y * 640 + 100, y * 640 + 100 + size, (byte) 220);
		}
		return data;
	}

	/**
	 * setup takes the activity through create, start and resume to visible; idle(1000) lets the
	 * camera open and posted work finish.
	 */
	void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle(1000);
	}

	// Runs the camera and sensor threads' work, then the main thread's for ms.
	static void idle(long ms) {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Only loopers of live threads are idled; the main looper goes last and advances its
			// clock by ms, so posts delayed within that time run too.
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	<T> T field(Object object, String name) {
		// The type is inferred at the call site, so a wrong type fails there with
		// ClassCastException.
		return ReflectionHelpers.getField(object, name);
	}

	<T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	ViewGroup row(int id) {
		// A HorizontalListView keeps its item views inside its single LinearLayout child.
		return (ViewGroup) this.<ViewGroup>view(id).getChildAt(0);
	}

	Camera camera() {
		// cameraManager holds the camera that is open now.
		return field(field(activity, "cameraManager"), "camera");
	}

	void frame(byte[] nv21) {
		// One preview frame, then an accelerometer event with all values zero.
		shadowOf(camera()).invokePreviewCallback(nv21);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[3]).build());
	}

	Intent next() {
		// Pops the next activity started through the application, or null when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void starts() throws Exception {
		// Across three starts only the first shows the record tip toast; pref_teach_tip goes from
		// 1 to 2 and then from 2 to 0.
		start();
		for (Field view : MainActivity.class.getDeclaredFields()) {
			// Fields whose names start with g are left out of this check.
			if (View.class.isAssignableFrom(view.getType()) && !view.getName().startsWith("g")) {
				view.setAccessible(true);
				assertNotNull(view.getName(), view.get(activity));
			}
		}
		assertEquals(activity.getString(R.string.long_press_record_tip), ShadowToast.getTextOfLatestToast());
		// Runs the scheduled task by hand instead of waiting for its timer; idle(0) then runs what
		// it posted.
		this.<TimerTask>field(activity, "teachTipTask").run();
		idle(0);
		assertTrue(this.<Dialog>field(activity, "teachTipDialog").isShowing());
		controller.pause().stop().destroy();

		// Starting from 1, a start is expected to raise the count to 2 and leave no tip pending.
		PrefsUtil.putInt("pref_teach_tip", 1);
		start();
		assertEquals(2, PrefsUtil.getInt("pref_teach_tip", 0));
		assertFalse(this.<Boolean>field(activity, "teachTipPending"));
		// From 2, the next start is expected to reset the count to 0.
		start();
		assertEquals(0, PrefsUtil.getInt("pref_teach_tip", 1));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void opensSwitchesAndFocusesTheCamera() {
		// Created only, never resumed, so no camera is open and a touch must not show the focus
		// ring.
		activity = Robolectric.buildActivity(MainActivity.class).create().get();
		View preview = view(R.id.face_camera_preview);
		preview.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 1, 1, 0));
		idle(200);
		assertFalse(view(R.id.focus_iv).isShown());
		start();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		preview = view(R.id.face_camera_preview);
		int width = preview.getWidth(), top = Math.round(DisplayUtil.dpToPx(56));
		// Each aspect click sets the next preview height and top margin: width * 4 / 3 below a 56
		// dp bar, then width below it, then width * 4 / 3 at the top.
		for (int[] layout : new int[][] {{width * 4 / 3, top}, {width, top}, {width * 4 / 3, 0}}) {
			view(R.id.btn_aspect_ratio).performClick();
			idle(1000);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview.getLayoutParams();
			assertEquals(layout[0], params.height);
			assertEquals(layout[1], params.topMargin);
		}
		// Back camera id 1, then front id 0; the view's front flag must follow.
		for (int id : new int[] {1, 0}) {
			view(R.id.btn_camera_switch).performClick();
			idle(1000);
			assertEquals(id, ShadowCamera.getLastOpenedCameraId());
			assertEquals(id == 0, field(preview, "front"));
		}
		// A preview callback alone does not return the buffer; only after frame's sensor event is
		// it added back for reuse.
		shadowOf(camera()).invokePreviewCallback(FACE);
		assertFalse(shadowOf(camera()).getAddedCallbackBuffers().contains(FACE));
		frame(FACE);
		assertTrue(shadowOf(camera()).getAddedCallbackBuffers().contains(FACE));

		ShadowCamera.ShadowParameters parameters = Shadow.extract(camera().getParameters());
		// One focus area is allowed, so a tap can set one.
		parameters.setMaxNumFocusAreas(1);
		// A tap a quarter across the top edge; the focus ring must centre on it within a pixel.
		preview.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, width / 4f, 0, 0));
		idle(200);
		View focus = view(R.id.focus_iv);
		assertTrue(focus.isShown());
		assertEquals(width / 4f, focus.getX() + focus.getWidth() / 2f, 1);
		// The sensor's x runs down the view and its y across it, mirrored for the front camera.
		assertEquals(new Rect(-1000, -600, -800, -400), camera().getParameters().getFocusAreas().get(0).rect);
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

		// Kept before pause, which must release this camera and remove every sensor listener.
		Camera opened = camera();
		controller.pause();
		idle(0);
		assertTrue(shadowOf(opened).isReleased());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void tracksFacesAndDrawsTheSticker() {
		// The bright square is expected at x 70 with the front camera and x 409 with the back one,
		// y 130 both times.
		start();
		assertFace(70);
		// The default sticker paints (70, 94), above the face centre, in the asserted colour.
		assertEquals(0xFFFF00FF, this.<Bitmap>field(activity, "faceCoverBitmap").getPixel(70, 94));
		// A 90 degree orientation must not move the face in preview pixels, since setFaces undoes
		// the turn process made.
		this.<OrientationEventListener>field(activity, "orientationListener").onOrientationChanged(90);
		assertFace(70);
		view(R.id.btn_camera_switch).performClick();
		idle(1000);
		assertFace(409);
		// A flat frame has no face, so the list empties and the cover is clear where the sticker
		// was.
		frame(FLAT);
		assertEquals(0, MainActivity.faceInfos.length);
		assertEquals(0, this.<Bitmap>field(activity, "faceCoverBitmap").getPixel(409, 94));
	}

	/**
	 * Sends FACE and checks the first face's centre to within 3 pixels.
	 */
	void assertFace(int x) {
		frame(FACE);
		FaceInfo face = MainActivity.faceInfos[0];
		assertEquals(x, face.centerX, 3);
		assertEquals(130, face.centerY, 3);
	}

	@Test
	public void switchesStickers() {
		// The sticker row holds two items; clicking the second loads glasses.
		start();
		ViewGroup list = row(R.id.sticker_listview);
		assertEquals(2, list.getChildCount());
		list.getChildAt(1).performClick();
		StickerEngine engine = field(activity, "stickerEngine");
		assertEquals("glasses", engine.getCurrentSticker());
		frame(FACE);
		// The glasses need the SDM align method, whose faces have 7 landmarks.
		assertEquals(14, MainActivity.faceInfos[0].landmarks.length);
		// A second click on the selected item goes back to "none".
		list.getChildAt(1).performClick();
		assertEquals("none", engine.getCurrentSticker());
		// Activity pause pauses the engine; resume decodes again, and even "none", with no config,
		// gets an empty, non-null list.
		controller.pause();
		assertNull(field(engine, "parts"));
		controller.resume();
		assertNotNull(field(engine, "parts"));
	}

	@Test
	public void filtersAndBeautyChangeThePicture() {
		start();
		// The filter button shows a row of four filters.
		view(R.id.btn_filter).performClick();
		assertTrue(view(R.id.filter_listview).isShown());
		ViewGroup list = row(R.id.filter_listview);
		assertEquals(4, list.getChildCount());
		// Filter 1 removes saturation, so red and green of a pixel end up within 2 of each other.
		list.getChildAt(1).performClick();
		int gray = picture(10, 10);
		assertEquals(Color.red(gray), Color.green(gray), 2);
		// Filter 0 is the identity, so the background keeps red about 103 over green 0.
		list.getChildAt(0).performClick();
		int original = picture(10, 10);
		assertTrue(Color.red(original) > Color.green(original) + 60);

		View preview = view(R.id.face_camera_preview);
		// A drag from x 200 to 100 over 20 ms is a leftward fling, moving the filter from 0 to 1,
		// and the row must mark item 1 as selected.
		for (int i = 0; i < 3; i++) {
			preview.dispatchTouchEvent(obtain(0, i * 10, i == 0 ? ACTION_DOWN : i == 1 ? ACTION_MOVE : ACTION_UP, 200 - i * 50, 300, 0));
		}
		assertEquals(1, this.<Filter>field(preview, "filter").index);
		assertEquals(0xFFFF4081, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
		// A touch at the top left hides the filter panel.
		activity.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 10, 0, 0));
		assertFalse(this.<Boolean>field(activity, "filterPanelShown"));

		// Beauty starts on; the button turns it off, which must change a pixel near the face
		// centre and show the off icon.
		int beauty = picture(70, 110);
		idle(0);
		view(R.id.btn_beauty).performClick();
		assertNotEquals(beauty, picture(70, 110));
		ImageView icon = view(R.id.btn_beauty);
		assertEquals(R.drawable.beauty_off_white, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	int picture(int x, int y) {
		// Sends FACE so a new picture is composed, then reads the view's latest picture at x, y.
		frame(FACE);
		return this.<Bitmap>field(view(R.id.face_camera_preview), "picture").getPixel(x, y);
	}

	void touch(View view, int action) {
		// A touch at (1, 1), at time zero, with the given action.
		view.dispatchTouchEvent(obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	public void takesPhotosAndRecordsVideos() throws Exception {
		// The codecs copy input to output unchanged, so the file keeps raw frame and audio bytes.
		ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in));
		ShadowMediaCodec.addEncoder("video/avc", codec);
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", codec);
		// Audio reads wait 5 ms and fill with 7s, which the test later looks for in the video
		// file.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				LockSupport.parkNanos(5000000);
				Arrays.fill(data, offset, offset + size, (byte) 7);
				return size;
			}
		});
		start();
		View record = view(R.id.btn_record);
		frame(FACE);
		// A quick tap takes a photo once the next frame comes; the saved photo must show the
		// sticker at (70, 94).
		touch(record, ACTION_DOWN);
		touch(record, ACTION_UP);
		frame(FACE);
		Intent photo = next();
		int ears = BitmapFactory.decodeFile(photo.getStringExtra("photo_path")).getPixel(70, 94);
		assertTrue(Color.blue(ears) > 200 && Color.green(ears) < 60);
		// Leaves the share screen without sharing.
		share(photo, false);

		// A 2 s hold starts recording and hides the top toolbar.
		touch(record, ACTION_DOWN);
		idle(2000);
		assertFalse(view(R.id.top_toolbar).isShown());
		frame(FACE);
		// Waits for the recorder's muxing flag, set on another thread, before the last frame and
		// the release.
		while (!this.<Boolean>field(field(activity, "videoRecorder"), "muxing")) {
			Thread.sleep(5);
		}
		frame(FACE);
		touch(record, ACTION_UP);
		assertTrue(view(R.id.top_toolbar).isShown());
		Intent video = next();
		// The video intent carries the current sticker's name.
		assertEquals("cat", video.getStringExtra("ext_sticker"));
		byte[] file = Files.readAllBytes(new File(video.getStringExtra("video_play_path")).toPath());
		// The file must be larger than one NV21 frame and contain the audio's 7s.
		assertTrue(file.length > 640 * 480 * 3 / 2 && new String(file).contains("\7\7\7\7"));
		share(video, true);

		// After a 600 ms hold, a photo capture is expected to be pending; the aspect ratio click
		// then clears videoRecorder.
		touch(record, ACTION_DOWN);
		idle(600);
		touch(record, ACTION_UP);
		assertTrue(this.<Boolean>field(activity, "pendingPhotoCapture"));
		view(R.id.btn_aspect_ratio).performClick();
		assertNull(field(activity, "videoRecorder"));
	}

	void share(Intent intent, boolean share) {
		// With share set, it clicks the second child of the screen's root, which must start a
		// chooser wrapping an ACTION_SEND intent; either way the result code must be 1001 and
		// result must equal share.
		ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		if (share) {
			((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
			assertEquals(Intent.ACTION_SEND, next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		}
		screen.finish();
		assertEquals(1001, shadowOf(screen).getResultCode());
		assertEquals(share, shadowOf(screen).getResultIntent().getBooleanExtra("result", !share));
	}

	static boolean logged(String event) {
		// True when any log line under tag Analytics ends with the event name.
		return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(item -> item.msg.endsWith(event));
	}

	@Test
	public void showsAdsByThePolicy() {
		// The entry button opens the home ad, the entry, show and click events are logged, and an
		// ad error hides the entry.
		start();
		View entry = view(R.id.btn_ad);
		assertTrue(entry.isShown());
		entry.performClick();
		idle(0);
		AdView homeAd = field(activity, "homeAd");
		assertTrue(homeAd.isShown());
		homeAd.performClick();
		assertTrue(logged("EntryClick") && logged("HomeIntersti_Show") && logged("HomeIntersti_Click"));
		activity.onAdError(homeAd, new AdError("none"));
		assertFalse(entry.isShown());

		// Minutes since the last result ad at each return, and the shows counted after it.
		int[] minutes = {0, 0, 21, 21, 21, 1500}, shows = {1, 1, 2, 3, 3, 1};
		for (int i = 0; i < shows.length; i++) {
			// A positive entry moves lastResultAdTime that many minutes back; a zero keeps the
			// earlier time. The teach tip dialog must show from the third return on.
			if (minutes[i] > 0) {
				ReflectionHelpers.setField(activity, "lastResultAdTime", System.currentTimeMillis() - minutes[i] * 60000L);
			}
			// Calls the private handler as if the share screen returned with request 1000, as
			// takePhoto uses, and result 1001, as share expects.
			ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", from(int.class, 1000),
					from(int.class, 1001), from(Intent.class, new Intent()));
			idle(0);
			assertEquals(shows[i], PrefsUtil.getInt("pref_result_quit_ad_count", 0));
			assertEquals(i >= 2, this.<Dialog>field(activity, "teachTipDialog").isShowing());
		}
		assertTrue(this.<AdView>field(activity, "resultAd").isShown());
	}

	void install(String pkg) throws Exception {
		// A launcher activity lets getLaunchIntentForPackage find pkg, so PackageUtil opens the
		// app instead of its store page.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	@Test
	public void packEditionOffersTheMainApp() throws Exception {
		// The pack edition shows no back button.
		start();
		assertFalse(view(R.id.btn_back).isShown());
		View more = view(R.id.sticker_more);
		more.performClick();
		Dialog guide = field(activity, "guideDialog");
		// The guide's image is width * 96 / 72 tall and its button 70% of the width, with height
		// button * 12 / 40.
		int width = DisplayUtil.getScreenWidth(), button = (int) (width * 0.7f);
		View gotoGp = guide.findViewById(R.id.imgbtn_gotogp);
		assertEquals(width * 96 / 72, guide.findViewById(R.id.img_bg).getLayoutParams().height);
		assertEquals(button, gotoGp.getLayoutParams().width);
		assertEquals(button * 12 / 40, gotoGp.getLayoutParams().height);
		gotoGp.performClick();
		// The referrer is the URL-encoded default source, the app name after utm_source=.
		assertEquals("market://details?id=" + SNAP + "&referrer=utm_source%3DBlack%20Cat%20Sticker%20Camera",
				next().getDataString());
		// Closing the guide and clicking More again shows it again.
		guide.findViewById(R.id.view_close).performClick();
		assertFalse(guide.isShowing());
		more.performClick();
		assertTrue(guide.isShowing());

		// Once SNAP is installed, More offers a dialog whose positive button launches it, and the
		// store's single pack launches it too.
		install(SNAP);
		more.performClick();
		this.<AlertDialog>field(activity, "mainPackDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(SNAP, next().getComponent().getPackageName());
		view(R.id.btn_sticker_store).performClick();
		Activity store = Robolectric.buildActivity(SticherStoreActivity.class, next()).setup().get();
		ListView packs = (ListView) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, packs.getCount());
		packs.performItemClick(null, 0, 0);
		assertEquals(SNAP, next().getComponent().getPackageName());
	}

	static ViewGroup page(ViewPager pager, int index) {
		// The first child of a pager page's view.
		return (ViewGroup) ((ViewGroup) pager.getChildAt(index)).getChildAt(0);
	}

	void categories(String json) {
		// commit writes at once, before the activity starts and reads the key.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_sticker_category", json).commit();
	}

	@Test
	public void fullEditionShowsCategoriesAndDownloadsStickers() throws Exception {
		VelviTraApp.fullVersion = true;
		// A sticker zip with one folder, star: a cdnn config and one 4 x 4 image part.
		File zip = new File(app.getCacheDir(), "star.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("star/config"));
			out.write("cdnn\nicon.png 0 0 1".getBytes());
			out.putNextEntry(new ZipEntry("star/icon.png"));
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Five stickers with different v strings and three type 2 entries; the activity is
		// expected to keep star, new and mid, one type 2 category, and a type 3 one for the
		// installed theme pack.
		categories("[{t:1,d:[{n:star,u:'" + zip.toURI() + "'},{n:old,v:',100'},{n:new,v:'100,'},{n:mid,v:'100,110'},"
				+ "{n:late,v:'111,120'}]},{t:2},{t:2,pkg:'" + SNAP + "'},{t:2,pkg:'com.other'}]");
		install(SNAP);
		PackageInfo gold = new PackageInfo();
		gold.packageName = GOLD;
		gold.applicationInfo = new ApplicationInfo();
		// The source dir points at a built APK, so the pack's assets can be read.
		gold.applicationInfo.sourceDir = gold.applicationInfo.publicSourceDir = new File("target/res.apk").getAbsolutePath();
		shadowOf(app.getPackageManager()).installPackage(gold);
		start();
		view(R.id.sticker_more).performClick();
		idle(0);
		assertTrue(view(R.id.layout_category).isShown());
		List<StickerCategoryEntity> categories = field(activity, "stickerCategories");
		assertEquals(Arrays.asList(1, 2, 3), categories.stream().map(StickerCategoryEntity::getT).collect(Collectors.toList()));
		assertEquals(Arrays.asList("star", "new", "mid"),
				categories.get(0).getD().stream().map(StickerDetailEntity::getN).collect(Collectors.toList()));

		ViewPager pager = view(R.id.vp_category);
		// Clicking the third category tab moves the pager to page 2 and marks the tab as selected.
		row(R.id.hlv_sticker_category).getChildAt(2).performClick();
		idle(1000);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(0xFFFF4081, ((ColorDrawable) row(R.id.hlv_sticker_category).getChildAt(2).getBackground()).getColor());
		StickerEngine engine = field(activity, "stickerEngine");
		// On the theme pack page the second item loads cat from GOLD's assets.
		page(pager, 2).getChildAt(1).performClick();
		assertEquals(GOLD, engine.getCurrentPackage());
		assertEquals("cat", engine.getCurrentSticker());
		// On page 0 the second item, star, starts a download; once NetworkManager no longer
		// reports it, star must be the loaded sticker.
		page(pager, 0).getChildAt(1).performClick();
		while (NetworkManager.getInstance().isDownloading("star")) {
			Thread.sleep(10);
		}
		idle(0);
		assertEquals("star", engine.getCurrentSticker());
		// A touch outside hides the category panel; back finishes the activity in this edition.
		activity.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 10, 0, 0));
		assertFalse(view(R.id.layout_category).isShown());
		view(R.id.btn_back).performClick();
		assertTrue(activity.isFinishing());

		// A restart brings back the last sticker, star.
		start();
		assertEquals("star", this.<StickerEngine>field(activity, "stickerEngine").getCurrentSticker());
		// Broken JSON must leave a single category.
		categories("{");
		start();
		assertEquals(1, this.<List<?>>field(activity, "stickerCategories").size());
	}
}
