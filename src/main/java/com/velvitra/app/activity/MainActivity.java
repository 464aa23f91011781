/*
 * Runs the live camera screen: CameraManager opens the camera and hands preview frames to
 * onFrameAvailable, and each OrientationSensor tick in onPreviewFrame tracks and aligns faces,
 * then either renders stickers and a face cover into the GL view or takes a photo. Frames pass
 * between the two callbacks through the single pendingFrame slot under the activity's monitor, so
 * only the newest frame waits and any older one is released. Buttons and lists switch stickers,
 * filters, aspect ratio, camera and beauty mode, and start or stop recording. A recording longer
 * than 800 ms opens ShareActivity, and its return drives the result-ad throttling and the
 * teach-tip counter. onResume opens the camera and schedules the tip, onPause closes the camera,
 * and onDestroy releases everything.
 */
package com.velvitra.app.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;
import com.camera.black.cat.sticker.R;
import com.velvitra.ad.core.AdError;
import com.velvitra.ad.core.AdListener;
import com.velvitra.ad.core.AdManager;
import com.velvitra.ad.core.AdView;
import com.velvitra.analytics.Analytics;
import com.velvitra.app.VelviTraApp;
import com.velvitra.app.adapter.FilterListAdapter;
import com.velvitra.app.adapter.StickerCategoryPagerAdapter;
import com.velvitra.app.adapter.StickerCategoryTabAdapter;
import com.velvitra.app.adapter.StickerListAdapter;
import com.velvitra.app.adapter.StickerListAdapter.StickerItem;
import com.velvitra.app.adapter.StickerSelectionHelper;
import com.velvitra.camera.AspectRatio;
import com.velvitra.camera.CameraInfo;
import com.velvitra.camera.CameraManager;
import com.velvitra.camera.FocusIndicator;
import com.velvitra.camera.OrientationSensor;
import com.velvitra.camera.face.FaceAligner;
import com.velvitra.encoder.AudioEncoder;
import com.velvitra.encoder.Recorder;
import com.velvitra.encoder.VideoEncoder;
import com.velvitra.encoder.VideoRecorder;
import com.velvitra.frame.FrameData;
import com.velvitra.network.JsonManager;
import com.velvitra.network.api.NetworkManager;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.network.entity.ThemeStickerEntity;
import com.velvitra.render.FilterChangeListener;
import com.velvitra.render.filter.Filter;
import com.velvitra.render.filter.FilterFactory;
import com.velvitra.sticker.engine.StickerEngine;
import com.velvitra.sticker.engine.StickerEngineListener;
import com.velvitra.sticker.view.CameraGLSurfaceView;
import com.velvitra.tracker.FaceResult;
import com.velvitra.tracker.FaceTracker;
import com.velvitra.utils.AssetUtil;
import com.velvitra.utils.DisplayUtil;
import com.velvitra.utils.PackageUtil;
import com.velvitra.utils.PrefsUtil;
import com.velvitra.utils.ThemeStickerUtil;
import com.velvitra.utils.ToastUtil;
import com.velvitra.view.HorizontalListView;
import com.velvitra.view.RecordButton;
import com.velvitra.view.RecordButton2;
import com.velvitra.view.TeachTipDialog;
import com.velvitra.watermark.WatermarkTaskDialog;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

/**
 * Each listener interface is served by callbacks from the object this activity registers itself on
 * in onCreate or initStickerUi.
 */
public class MainActivity extends BaseActivity implements AdListener,
		StickerSelectionHelper.StickerSelectListener,
		CameraInfo.CameraOpenListener, CameraInfo.CameraEventListener,
		OrientationSensor.SensorFrameListener, FilterChangeListener, RecordButton.RecordListener {
	private CameraGLSurfaceView cameraView;
	private CameraManager cameraManager;
	private OrientationSensor orientationSensor;
	private FaceAligner faceAligner;
	private Bitmap faceCoverBitmap;
	/**
	 * Time of the previous onPreviewFrame call; each call overwrites it right after reading it.
	 */
	long lastFrameTimeMillis = System.currentTimeMillis();
	private Activity activity;
	/**
	 * Written by onPreviewFrame under the activity lock and read by faceFrameRunnable when it
	 * draws the face cover and hands faces to the view.
	 */
	public static FaceInfo[] faceInfos;
	/**
	 * Set by the first onCameraOpened after start or after a ratio switch, which resets it; it
	 * gates the one-time layout and fade-in and every triggerFocus call.
	 */
	private boolean previewStarted = false;
	/**
	 * Set by onTakePhoto or by a recording of 800 ms or less; the next faceFrameRunnable run
	 * clears it and takes the photo instead of rendering.
	 */
	private boolean pendingPhotoCapture = false;
	private boolean beautyEnabled = true;
	// 设置结果页广告播放天数、间隔
	private int resultAdCount = 0;
	/**
	 * Last time a result ad was shown, mirrored with resultAdCount in prefs; both are zeroed once
	 * a day has passed.
	 */
	private long lastResultAdTime = 0;
	/**
	 * Time of the latest checkResultAdPolicy call; onAdLoaded copies it into lastResultAdTime, so
	 * the interval counts from the check, not from when the ad finished loading.
	 */
	private long resultAdCheckTime = 0;
	/**
	 * 20 × 60 × 1000 = 1,200,000 ms, the minimum gap between the first three result ads of a day.
	 */
	private final long resultAdMinIntervalMillis = 20 * 60 * 1000;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; once this has passed since the last result ad, the
	 * count starts over.
	 */
	private final long oneDayMillis = 24 * 60 * 60 * 1000;
	/**
	 * ButterKnife fills these views in onCreate after setContentView; before bind they are null.
	 */
	@BindView(R.id.top_toolbar)
	ViewGroup mTopToolbar;
	@BindView(R.id.bottom_toolbar)
	ViewGroup mBottomToolbar;
	@BindView(R.id.sticker_more)
	ImageView mStickerMore;
	@BindView(R.id.sticker_listview)
	HorizontalListView mStickerListView;
	@BindView(R.id.btn_filter)
	ImageButton mBtnFilter;
	@BindView(R.id.filter_listview)
	HorizontalListView mFilterListView;
	@BindView(R.id.btn_aspect_ratio)
	ImageButton mBtnAspectRatio;
	@BindView(R.id.btn_beauty)
	ImageButton mBtnBeauty;
	@BindView(R.id.btn_back)
	ImageButton mBtnBack;
	@BindView(R.id.btn_camera_switch)
	ImageButton mBtnCamearSwitch;
	@BindView(R.id.btn_record)
	RecordButton2 mBtnRecord;
	@BindView(R.id.vp_category)
	ViewPager vpCategory;
	@BindView(R.id.layout_category)
	RelativeLayout layoutCategory;
	@BindView(R.id.btn_sticker_store)
	ImageButton mStickerStore;
	@BindView(R.id.btn_ad)
	GifImageView mBtnAd;
	@BindView(R.id.hlv_sticker_category)
	HorizontalListView hlvStickerCategory;
	private ImageView gotoGpView;
    private View guideCloseView;
	private int previewHeight;
	private int previewWidth;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Pre-incremented on each ratio switch and only ever used modulo aspectRatioNames.length, so
	 * it can grow past the array size.
	 */
	private int aspectRatioIndex = 0;
	private AlertDialog guideDialog;
	private AlertDialog mainPackDialog;
	private StickerSelectionHelper stickerSelectionHelper;
	private StickerListAdapter stickerAdapter;
	private FilterListAdapter filterAdapter;
	/**
	 * Run directly on the sensor callback thread at the end of onPreviewFrame, not posted, so it
	 * sees the faceInfos that call just produced.
	 */
	private Runnable faceFrameRunnable = new Runnable() {
		@Override
		public void run() {
			// Idempotent; makes sure the engine exists before drawFaceCover even if no camera open
			// has created it yet.
			initStickerEngine();

			// A new bitmap is allocated for every frame; at a 640×480 preview that is 640 × 480 ×
			// 4 = 1,228,800 bytes.
			faceCoverBitmap = Bitmap.createBitmap(previewWidth, previewHeight,
					Bitmap.Config.ARGB_8888);
			stickerEngine.drawFaceCover(faceInfos, faceCoverBitmap,
					previewWidth, previewHeight, true);
			// The flag is cleared before takePhoto so one request yields one photo; this frame
			// then skips the render request.
			if (pendingPhotoCapture) {
				pendingPhotoCapture = false;
				cameraView.takePhoto(MainActivity.this,
						stickerEngine.getCurrentSticker());
			} else {
				if (faceCoverBitmap != null) {
					cameraView.setFaceCoverBitmap(faceCoverBitmap);
				}
				cameraView.setFaceInfos(faceInfos);

				cameraView.requestRender();
			}
		}
	};

	private FaceTracker faceTracker;
	/**
	 * Counts consecutive ShareActivity returns whose "result" extra is false; a true result resets
	 * it to zero.
	 */
	private int failedResultCount = 0;
	/**
	 * Whether the teach-tip dialog may still appear this session; cleared once the dialog is shown
	 * by either path.
	 */
	private boolean teachTipPending = true;
	private WatermarkTaskDialog homeAdDialog;
	private AdView homeAd;
	private WatermarkTaskDialog resultAdDialog;
	private AdView resultAd;
	private OrientationListener orientationListener;
	private boolean filterPanelShown = false;
	private Timer teachTipTimer;
	private TimerTask teachTipTask;
	private TeachTipDialog teachTipDialog;
	private FocusIndicator focusIndicator;
	private VideoRecorder videoRecorder;
	private List<StickerItem> stickerItems;
	private List<StickerCategoryEntity> stickerCategories;
	private StickerCategoryPagerAdapter categoryPagerAdapter;
	private StickerCategoryTabAdapter categoryTabAdapter;
	private StickerEngine stickerEngine;
	/**
	 * The most recently scheduled focus; a new tap removes it from the queue so only the last tap
	 * within 100 ms focuses.
	 */
	private Runnable pendingFocusRunnable;
	/**
	 * Filled in onCameraOpened; it stays null until the first open, which switchAspectRatio checks
	 * before cycling.
	 */
	private String[] aspectRatioNames;
	/**
	 * Single-slot handoff from onFrameAvailable to onPreviewFrame; both read and write it only
	 * while holding the activity's monitor.
	 */
	private volatile FrameData pendingFrame;

	/**
	 * Synchronized on the activity, the same monitor as the frame handoff, so concurrent callers
	 * create the engine only once. It needs stickerItems filled by initStickerUi and preview sizes
	 * from onCameraOpened, and uses the first sticker as the default.
	 */
	private synchronized void initStickerEngine() {
		if (stickerEngine == null) {
			// In the full version downloaded stickers are added before the built-in ones, so the
			// default may be a downloaded sticker.
			StickerItem defaultSticker = stickerItems.get(0);
			stickerEngine = new StickerEngine(getApplicationContext(), null,
					previewWidth, defaultSticker.name, cameraView,
					previewHeight, previewWidth, defaultSticker.downloaded);
			// The engine asks for a different alignment method; the swap takes the activity lock
			// so it never replaces faceAligner while onPreviewFrame is inside its align call.
			stickerEngine.setListener(new StickerEngineListener() {
				@Override
				public void onAlignModeChanged(boolean shouldUseSdm) {
					synchronized (MainActivity.this) {
						if (shouldUseSdm) {
							faceAligner = FaceAligner.create(getApplicationContext(),
									FaceSDK.AlignMethodType.SDM_7PTS);
						} else {
							faceAligner = FaceAligner.create(getApplicationContext(),
									FaceSDK.AlignMethodType.CDNN);
						}
					}
				}
			});
		}
	}

	/**
	 * initStickerUi must run before any engine creation because initStickerEngine reads
	 * stickerItems.get(0).
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = MainActivity.this;

		setContentView(R.layout.activity_main);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
		ButterKnife.bind(this);

		// Found by id rather than bound by ButterKnife; everything after this line that touches
		// the preview depends on it.
		cameraView = findViewById(R.id.face_camera_preview);
		initStickerUi();
		cameraManager = new CameraManager(activity, cameraView);
		cameraManager.setCameraEventListener(this);
		cameraManager.setCameraOpenListener(this);

		orientationSensor = new OrientationSensor(this);
		faceAligner = new FaceAligner(getApplicationContext());

		cameraView.initRenderer();
		cameraView.setFilterChangeListener(this);

		focusIndicator = new FocusIndicator(findViewById(R.id.focus_iv));

		// Event coordinates are relative to cameraView; adding its top offset gives parent-layout
		// y, the same convention onCameraOpened uses for the centre focus. Returning false leaves
		// the touch unconsumed.
		cameraView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				triggerFocus(event.getX(),
						event.getY() + cameraView.getTop());
				return false;
			}
		});

		orientationListener = new OrientationListener(getApplicationContext());

		// Only the full version keeps the back button.
		if (!VelviTraApp.isFullVersion()) {
			mBtnBack.setVisibility(View.GONE);
		}

		// Both ads report to this activity's AdListener methods, which tell them apart by
		// comparing the AdView instance.
		resultAd = AdManager.getInstance().createAd(138971);
		resultAd.setAdListener(this);

		homeAd = AdManager.getInstance().createAd(138969);
		homeAd.setAdListener(this);

		// The dialog is built once and reused; it receives the ad before load, and onAdLoaded for
		// homeAd only toggles the button.
		mBtnAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("Operation",
						"Action_Ad_HomeIntersti_EntryClick");
				if (homeAdDialog == null) {
					homeAdDialog = new WatermarkTaskDialog(activity, false);
				}
				homeAdDialog.show();
				homeAdDialog.setAd(homeAd);
				Analytics.logEvent("Operation", "Action_Ad_HomeIntersti_Show");
				homeAd.load();
			}
		});

		initTeachTip();
	}

	/**
	 * The face cover is cleared so an overlay from before the pause is not drawn; the engine
	 * resumes before the camera reopens.
	 */
	@Override
	protected void onResume() {
		orientationListener.enable();
		cameraView.setFaceCoverBitmap(null);
		super.onResume();

		if (stickerEngine != null) {
			stickerEngine.resume();
		}
		startCamera();

		// Loaded on every resume; the ad button only becomes visible when onAdLoaded reports the
		// home ad.
		homeAd.load();
		scheduleTeachTip();
	}

	/**
	 * Closing the camera and cancelling the tip timer here pairs with startCamera and
	 * scheduleTeachTip in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		orientationListener.disable();
		stopCamera();
		cancelTeachTip();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the camera, sensor and engine before the network requests are cancelled and the
		// ads destroyed.
		releaseResources();
		NetworkManager.getInstance().cancelAll();

		if (homeAd != null) {
			homeAd.destroy();
		}
		if (resultAd != null) {
			resultAd.destroy();
		}
	}

	/**
	 * Request code 1000 matches the startActivityForResult call in onRecordStop; only result code
	 * 1001 is acted on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000
				&& resultCode == 1001) {
			Analytics.logEvent("Operation", "Action_ResultBack");
			// Every qualifying return checks whether the result ad may load; showing happens later
			// in onAdLoaded.
			checkResultAdPolicy();
			if (data.getBooleanExtra("result", false)) {
				failedResultCount = 0;
			} else {
				failedResultCount++;
			}
			// Only exactly three consecutive failures trigger it; for example false, false, false
			// shows the tip, while false, true, false resets the count to one.
			if (failedResultCount == 3 && teachTipPending) {
				teachTipDialog.show();
				teachTipPending = false;
			}
		}
	}

	/**
	 * Reopens whichever camera id CameraManager last used, so a front/back choice survives pause
	 * and resume.
	 */
	public void startCamera() {
		cameraManager.openCamera(cameraManager.getCameraId());
		orientationSensor.start();
	}

	public void stopCamera() {
		cameraManager.closeCamera();
		orientationSensor.stop();
		// Pairs with setCameraOpenStatus(true), posted 150 ms after each open in onCameraOpened.
		cameraView.setCameraOpenStatus(false);
		if (stickerEngine != null) {
			stickerEngine.pause();
		}
	}

	/**
	 * Goes through stopCamera first so the camera is closed before its manager and the sensor are
	 * released.
	 */
	public void releaseResources() {
		stopCamera();
		cameraManager.release();
		orientationSensor.release();
		if (stickerEngine != null) {
			stickerEngine.release();
		}
	}

	/**
	 * Stores the new preview and image sizes and reconfigures the tracker on every open, including
	 * camera switches and ratio switches. UI work is posted to the main thread, with delays of 100
	 * ms for the fade-in, 150 ms for re-enabling controls and 800 ms for the first centre focus.
	 */
	@Override
	public void onCameraOpened(final CameraInfo info) {
		previewHeight = info.getPreviewHeight();
		previewWidth = info.getPreviewWidth();
		imageWidth = info.getImageWidth();
		imageHeight = info.getImageHeight();
		aspectRatioNames = AspectRatio.names();

		if (faceTracker == null) {
			faceTracker = new FaceTracker();
		}
		// Height is passed before width, and the last argument is true only when facing is 0.
		faceTracker.configure(previewHeight, previewWidth,
				imageHeight, imageWidth,
				info.getFacing() == 0);

		// Runs once per start or ratio switch, because switchAspectRatio resets previewStarted
		// before reopening.
		if (!previewStarted) {
			previewStarted = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					applyAspectRatio(info.getAspectRatio());
					// The ratio button only appears when there is more than one ratio to cycle
					// through.
					if (aspectRatioNames.length > 1) {
						mBtnAspectRatio.setVisibility(View.VISIBLE);
					}
				}
			});
			// Only an engine that already exists, for example after a ratio switch, needs the new
			// size; a new engine reads the fields directly.
			if (stickerEngine != null) {
				stickerEngine.setPreviewSize(previewHeight, previewWidth);
			}
			cameraView.postDelayed(new Runnable() {
				@Override
				public void run() {
					fadeView(cameraView, 100, 0, 1);
				}
			}, 100);
		}
		cameraView.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBtnAspectRatio.setEnabled(true);
					}
				});
				cameraView.setCameraOpenStatus(true);
			}
		}, 150);

		// Runs after the preview size fields are set, because the engine constructor reads them.
		initStickerEngine();

		cameraView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Focuses on the view centre; for a 1080×1440 view at top 168 that is (540, 720 +
				// 168) = (540, 888).
				triggerFocus(cameraView.getWidth() >> 1,
						(cameraView.getHeight() >> 1)
								+ cameraView.getTop());
			}
		}, 800);
	}

	@Override
	public void onCameraEvent(CameraInfo cameraInfo, int event, Object data) {
	}

	/**
	 * Producer side of the frame handoff: it keeps only the newest frame and releases one the
	 * consumer has not yet taken.
	 */
	@Override
	public void onFrameAvailable(FrameData frameData, int frameWidth,
			int frameHeight, CameraInfo cameraInfo) {
		synchronized (this) {
			if (pendingFrame != null) {
				pendingFrame.release();
			}
			pendingFrame = frameData;
		}
	}

	/**
	 * Keeps the filter list highlight in step with filter changes reported by the camera view.
	 */
	@Override
	public void onFilterChanged(int filterIndex) {
		filterAdapter.setSelected(filterIndex);
		filterAdapter.notifyDataSetChanged();
	}

	/**
	 * A download status of 3 is the only one that loads the sticker; stickers with any other
	 * status are only logged.
	 */
	@Override
	public void onStickerSelected(View v, StickerDetailEntity sticker) {
		if (sticker.isNone()) {
			if (stickerEngine != null) {
				stickerEngine.clearSticker();
				Analytics.logEventWithLabel("Operation", "Action_Sticker_Menu_Sticker",
						"NONE");
			}
		} else {
			Analytics.logEventWithLabel("Operation", "Action_Sticker_Menu_Sticker",
					sticker.getN());
			if (sticker.getDownStatus() == 3) {
				if (null != stickerEngine) {
					stickerEngine.loadDownloadedSticker(sticker.getN());
				}
			}
		}
	}

	@Override
	public void onStickerNameSelected(View v, String sticker) {
	}

	/**
	 * A theme sticker is loaded from its package together with a path derived from its name.
	 */
	@Override
	public void onThemeStickerSelected(View v, ThemeStickerEntity sticker) {
		if (sticker.isNone()) {
			if (stickerEngine != null) {
				stickerEngine.clearSticker();
			}
		} else {
			if (stickerEngine != null) {
				stickerEngine.loadSticker(sticker.getPkgName(),
						ThemeStickerUtil.getStickerPath(sticker.getStickerName()));
			}
		}
	}

	/**
	 * Built once on first use; builder.show both creates and shows it, and later calls only show
	 * it again.
	 */
	private void showMainPackDialog() {
		if (mainPackDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setMessage(getString(R.string.dialog_open_main_pack_msg));
			builder.setNegativeButton(getString(R.string.dialog_btn_no),
					null);
			builder.setPositiveButton(getString(R.string.dialog_btn_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					PackageUtil.openOrDownload("com.camera.snapfliter", PackageUtil.buildSource(getString(R.string.app_name)));
				}
			});
			mainPackDialog = builder.show();
		} else {
			mainPackDialog.show();
		}
	}

	/**
	 * On first use the dialog is shown before its child views are looked up, then sized to the
	 * screen width. The heights come from the drawables' own proportions, decoded with
	 * inJustDecodeBounds so only dimensions are read.
	 */
	private void showGuideDialog() {
		if (guideDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this, R.style.AlertDialog);
			builder.setView(R.layout.dialog_guide_down_mainpack);
			guideDialog = builder.show();
            guideCloseView = guideDialog.findViewById(R.id.view_close);
			WindowManager.LayoutParams lp = guideDialog.getWindow()
					.getAttributes();
			lp.width = DisplayUtil.getScreenWidth();
			guideDialog.getWindow().setAttributes(lp);
			// 根据图片宽高计算对话框高度
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(),
					R.drawable.theme_gift, opt);
			// Keeps the background's aspect: a 1080 px wide screen and a 720×960 image give 1080 ×
			// 960 / 720 = 1440 px.
			int dialogHeight = lp.width * opt.outHeight / opt.outWidth;
			gotoGpView = guideDialog
					.findViewById(R.id.imgbtn_gotogp);
			ImageView backgroundView = guideDialog
					.findViewById(R.id.img_bg);
			ViewGroup.LayoutParams bgViewLayoutParams = backgroundView
					.getLayoutParams();
			bgViewLayoutParams.height = dialogHeight;
			bgViewLayoutParams.width = lp.width;
			backgroundView.setLayoutParams(bgViewLayoutParams);
			// 设置去下载按钮大小
			ViewGroup.LayoutParams layoutParams = gotoGpView
					.getLayoutParams();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(),
					R.drawable.main_pack_hover, opt);
			// The button is 70% of the width, keeping its image's aspect: 756 px wide with a
			// 300×100 image gives 100 × 756 / 300 = 252 px.
			layoutParams.width = (int) (lp.width * 0.7f);
			layoutParams.height = opt.outHeight * layoutParams.width / opt.outWidth;
			gotoGpView.setLayoutParams(layoutParams);
			gotoGpView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onGotoGpClick(v);
				}
			});
            guideCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGuideCloseClick(v);
                }
            });
		} else {
			guideDialog.show();
		}
	}

	private void onGotoGpClick(View ignored) {
		PackageUtil.openOrDownload("com.camera.snapfliter",
				PackageUtil.buildSource(getString(R.string.app_name)));
	}

    private void onGuideCloseClick(View ignored) {
        // Dismiss hides the dialog but keeps it, so showGuideDialog can show it again.
        if (guideDialog != null)
            guideDialog.dismiss();
    }

	/**
	 * Consumer side of the frame handoff, called for each sensor tick. It takes the frame and
	 * empties the slot under the lock so the producer cannot release it mid-use. With no new frame
	 * it does nothing. The tracker is created lazily because a tick may arrive before
	 * onCameraOpened.
	 */
	@Override
	public void onPreviewFrame(OrientationSensor orientationSensor) {
		long nowTimeMillis = System.currentTimeMillis();
		long periodMilliSec = nowTimeMillis - lastFrameTimeMillis;
		lastFrameTimeMillis = System.currentTimeMillis();

		FrameData frame;
		synchronized (this) {
			frame = pendingFrame;
			pendingFrame = null;
			if (faceTracker == null) {
				faceTracker = new FaceTracker();
			}
		}
		if (frame != null) {
			byte[] data = frame.getData();
			// Tracking runs outside the lock so onFrameAvailable can keep storing newer frames
			// meanwhile.
			FaceResult faceResult = faceTracker.process(data,
					VelviTraApp.isFullVersion());

			long trackStartMillis = System.currentTimeMillis();

			// Alignment holds the lock because the engine listener may replace faceAligner and
			// faceInfos is shared with the render path.
			synchronized (this) {
				faceInfos = faceAligner.align(faceResult.getImageData(),
						faceResult.getHeight(), faceResult.getWidth());
				faceTracker.setFaces(faceInfos);
			}

			// 计算追踪耗时
			long trackEndMillis = System.currentTimeMillis();
			long calTimeMillis = trackEndMillis - trackStartMillis;
			long realTimeMillis = trackEndMillis - nowTimeMillis;

			// 耗时计算
			long drawEndMillis = System.currentTimeMillis();
			long drawTimeMillis = drawEndMillis - trackEndMillis;
			long totalRealMillis = drawEndMillis - nowTimeMillis;
			long totalTimeMillis = drawEndMillis - lastFrameTimeMillis;

			// The render or photo step runs before the frame is released; the frame is released
			// only after faces are drawn.
			faceFrameRunnable.run();
			frame.release();
		}
	}

	/**
	 * Builds the built-in sticker list from two parallel resource arrays, sets up the filter list,
	 * and in the full version loads sticker categories. The name array is read at each icon index,
	 * so it must be at least as long as the icon array.
	 */
	private void initStickerUi() {

		stickerSelectionHelper = new StickerSelectionHelper();
		TypedArray stickerIconTypedArray = getResources().obtainTypedArray(
				R.array.sticker_icon);
		int stickerLen = stickerIconTypedArray.length();
		int[] iconArr = new int[stickerLen];
		for (int i = 0; i < stickerLen; i++) {
			// 0 is returned for an entry that is not a resource reference.
			iconArr[i] = stickerIconTypedArray.getResourceId(i, 0);
		}
		stickerIconTypedArray.recycle();
		String[] stickerNameStrings = getResources().getStringArray(
				R.array.sticker_name);

		stickerItems = new ArrayList<StickerListAdapter.StickerItem>();
		if (VelviTraApp.isFullVersion()) {
			StickerListAdapter.addDownloadedStickers(stickerItems);
		}
		for (int i = 0; i < stickerLen; i++) {
			StickerItem item = new StickerItem();
			item.downloaded = false;
			item.iconResId = iconArr[i];
			item.name = stickerNameStrings[i];
			stickerItems.add(item);
		}

		stickerAdapter = new StickerListAdapter(getApplicationContext(),
				stickerItems, R.layout.face_item);
		mStickerListView.setAdapter(stickerAdapter);
		// Tapping the active sticker switches it off: the engine clears and loads the "none" name,
		// the highlight goes to -1 and the selection helper is told. Any other tap loads by name,
		// from downloads or built-ins, and highlights that row. Nothing happens before the engine
		// exists except the list refresh.
		mStickerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long l) {
				if (stickerEngine != null) {
					if (stickerItems.get(i).name
							.equals(stickerEngine.getCurrentSticker())) {
						stickerEngine.clearSticker();
						stickerAdapter.setSelected(-1);
						stickerEngine
								.loadSticker(
										null,
										getString(R.string.sticker_none));
						stickerSelectionHelper
								.selectSticker(view,
										getString(R.string.sticker_none));
					} else {
						if (stickerItems.get(i).downloaded) {
							stickerEngine
									.loadDownloadedSticker(stickerItems.get(i).name);
						} else {
							stickerEngine
									.loadSticker(null,
											stickerItems
													.get(i).name);
						}
						stickerAdapter.setSelected(i);
						stickerSelectionHelper
								.selectSticker(view,
										stickerItems
												.get(i).name);
						Analytics.logEventWithLabel("Operation", "Action_Sticker_List",
								stickerEngine.getCurrentSticker());
					}
				}
				stickerAdapter.notifyDataSetChanged();
			}
		});// end list item click

		// The full version swaps the bottom toolbar for the category panel with a 200 ms
		// cross-fade; otherwise a dialog is chosen by whether that package is installed.
		mStickerMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (VelviTraApp.isFullVersion()) {
					mBottomToolbar.setVisibility(View.GONE);
					layoutCategory.setVisibility(View.VISIBLE);

					ObjectAnimator.ofFloat(mBottomToolbar, "alpha", 1, 0)
							.setDuration(200).start();
					ObjectAnimator
							.ofFloat(layoutCategory, "alpha", 0, 1)
							.setDuration(200).start();
					Analytics.logEvent("Operation", "Action_Sticker_More");
				} else {
					if (PackageUtil.isInstalled("com.camera.snapfliter")) {
						showMainPackDialog();
					} else {
						showGuideDialog();
					}
				}
			}
		});

		stickerSelectionHelper.setStickerListAdapter(stickerAdapter);
		stickerSelectionHelper.setListener(this);

		TypedArray filterIconTypedArray = getResources()
				.obtainTypedArray(R.array.filter_icon);
		int len = filterIconTypedArray.length();
		int[] iconIds = new int[len];
		for (int i = 0; i < len; i++) {
			iconIds[i] = filterIconTypedArray.getResourceId(i, 0);
		}
		filterIconTypedArray.recycle();
		// Names are read at the clicked position, so filter_name must be at least as long as
		// filter_icon.
		final String[] filterNameArr = getResources().getStringArray(
				R.array.filter_name);
		filterAdapter = new FilterListAdapter(getApplicationContext(), iconIds,
				R.layout.filter_item);
		// The first filter starts highlighted.
		filterAdapter.setSelected(0);
		mFilterListView.setAdapter(filterAdapter);
		mFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long l) {
				filterAdapter.setSelected(i);
				filterAdapter.notifyDataSetChanged();
				Filter filter = FilterFactory.create(
						getApplicationContext(), filterNameArr[i]);
				cameraView.setFilter(filter);
			}
		});
		mBtnRecord.setListener(this);

		// 读取缓存的贴纸分类数据，没有时使用内置 list.json
		if (VelviTraApp.isFullVersion()) {
			// Cached category JSON is used when present; an empty cache falls back to the bundled
			// asset.
			String jsonStr = PrefsUtil.getString("key_sticker_category", "");
			if (TextUtils.isEmpty(jsonStr)) {
				jsonStr = AssetUtil
						.readAssetText(getApplicationContext(), "list.json");
			}
			loadStickerCategories(jsonStr);
		}
		// The flag is cleared before the toast, so the long-press hint appears at most once for
		// these prefs.
		if (PrefsUtil.getBoolean("pref_long_press_toast", true)) {
			PrefsUtil.putBoolean("pref_long_press_toast", false);
			ToastUtil.getInstance().show(getString(R.string.long_press_record_tip),
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * Parses the category list (null becomes an empty list), removes promotion pages and
	 * version-incompatible stickers, appends one type-3 category per installed theme package, then
	 * builds the pager and tab adapters over the same list.
	 */
	private void loadStickerCategories(String jsonStr) {
		List<StickerCategoryEntity> remoteStickerCategory = JsonManager.getInstance().fromJson(jsonStr,
				new TypeToken<List<StickerCategoryEntity>>() {}.getType());
		if (null == remoteStickerCategory) {
			remoteStickerCategory = new ArrayList<>();
		}
		// 根据AppVersion过滤掉一部分不必要贴纸
		int versionCode = PackageUtil.getVersionCode(getApplicationContext());
		for (Iterator<StickerCategoryEntity> iterator = remoteStickerCategory
				.iterator(); iterator.hasNext();) {
			StickerCategoryEntity stickerCategory = iterator.next();
			// 过滤跳转页
			int categoryType = stickerCategory.getT();
			// Type 2 categories are removed when they name no package or their package is already
			// installed.
			if (categoryType == 2) { // 页面跳转
				String targetPackage = stickerCategory.getPkg();
				if (TextUtils.isEmpty(targetPackage)) {
					iterator.remove();
					continue;
				}
				if (PackageUtil.isInstalled(targetPackage)) {
					iterator.remove();
					continue;
				}
			}
			// Categories with no sticker list skip the version filter but stay in the result.
			if (null == stickerCategory.getD() || stickerCategory.getD()
					.isEmpty()) {
				continue;
			}
			for (Iterator<StickerDetailEntity> subIterator = stickerCategory.getD().iterator(); subIterator
					.hasNext();) {
				StickerDetailEntity sticker = subIterator.next();
				// The version field is "min,max" with either side optional; values that are empty
				// or fail the pattern keep the sticker.
				String compatibleVersion = sticker.getV();
				if (TextUtils.isEmpty(compatibleVersion)) {
					continue;
				}
				if (!compatibleVersion.matches("\\d*,\\d*")) {
					continue;
				}
				// With versionCode 25: ",20" removes it (25 > 20), "30," removes it (25 < 30),
				// "10,30" keeps it, "26,40" removes it (25 < 26).
				if ((compatibleVersion.startsWith(",")
						&& versionCode > Integer.valueOf(compatibleVersion.replace(",", "")))
						|| (compatibleVersion.endsWith(",")
								&& versionCode < Integer.valueOf(compatibleVersion.replace(",", "")))
						|| (!compatibleVersion.startsWith(",") && !compatibleVersion.endsWith(",") && (
								versionCode < Integer.valueOf(compatibleVersion.split(",")[0])
										|| versionCode > Integer.valueOf(compatibleVersion.split(",")[1])))) {
					subIterator.remove();
				}
			}
		}

		List<String> themeStickerPkgs = ThemeStickerUtil.getInstalledThemePackages();
		if (themeStickerPkgs != null && !themeStickerPkgs.isEmpty()) {
			for (String themePkg : themeStickerPkgs) {
				StickerCategoryEntity themeSticker = new StickerCategoryEntity();
				themeSticker.setIc(ThemeStickerUtil.getThemeIcon());
				themeSticker.setPkg(themePkg);
				themeSticker.setT(3);
				remoteStickerCategory.add(themeSticker);
			}
		}
		// A fresh copy so the adapters and onPageSelected all share this one list.
		stickerCategories = new ArrayList<>(remoteStickerCategory.size());
		stickerCategories.addAll(remoteStickerCategory);

		categoryPagerAdapter = new StickerCategoryPagerAdapter(
				stickerCategories, stickerSelectionHelper);
		vpCategory.setAdapter(categoryPagerAdapter);
		categoryTabAdapter = new StickerCategoryTabAdapter(
				getApplicationContext(), stickerCategories);
		hlvStickerCategory.setAdapter(categoryTabAdapter);

		// Keeps up to three pages on each side of the current one alive.
		vpCategory.setOffscreenPageLimit(3);
		vpCategory.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				Analytics.logEventWithLabel("Operation", "Action_Sticker_Menu", "MENU"
						+ (1 + position));
				categoryTabAdapter.setSelected(position);
				StickerCategoryEntity category = stickerCategories
						.get(position);
				// 推广内容的处理
				if (category.getT() == 2) {
					if (PackageUtil.isInstalled(category.getPkg())) {
						PackageUtil.openOrDownload(category.getPkg(),
								PackageUtil.getDefaultSource());
						hideCategoryPanel();
						vpCategory.setCurrentItem(0);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		hlvStickerCategory
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int i, long l) {
						// Tab taps drive the pager, and onPageSelected then updates the tab
						// highlight.
						vpCategory.setCurrentItem(i, true);
					}
				});
	}

	@OnClick(R.id.btn_sticker_store)
	public void gotoStickerStore(View view) {
		startActivity(new Intent(getApplicationContext(),
				SticherStoreActivity.class));
		PackageUtil.applyEnterTransition(this);
	}

	@OnClick(R.id.btn_beauty)
	public void switchBeautyFilter(ImageButton view) {
		// Toggles the state, tells the view, then redraws the icon, which depends on both the
		// state and the current ratio.
		this.beautyEnabled = !this.beautyEnabled;
		this.cameraView.setIsBeauty(this.beautyEnabled);
		updateBeautyIcon();
	}

	/**
	 * The white icon is used at 16:9 and the black one otherwise, matching the icon colours
	 * applyAspectRatio chooses.
	 */
	private void updateBeautyIcon() {
		if (this.beautyEnabled) {
			mBtnBeauty.setImageResource(R.drawable.beauty_on);
		} else {
			if (this.cameraManager.getAspectRatio() == AspectRatio.RATIO_16_9) {
				mBtnBeauty.setImageResource(R.drawable.beauty_off_white);
			} else {
				mBtnBeauty.setImageResource(R.drawable.beauty_off_black);
			}
		}
	}

	@OnClick(R.id.btn_back)
	public void exit(View view) {
		finish();
	}

	/**
	 * The pre-increment makes the first tap use index 1; with three names, taps go to 1, 2, then 3
	 * % 3 = 0. The camera is stopped and reopened with previewStarted false so onCameraOpened
	 * redoes layout and fade-in, and any recorder is released.
	 */
	@OnClick(R.id.btn_aspect_ratio)
	public void switchAspectRatio(View view) {
		if (aspectRatioNames != null) {
			AspectRatio targetRatio = AspectRatio
					.fromName(aspectRatioNames[++aspectRatioIndex
							% aspectRatioNames.length]);
			mBtnAspectRatio.setEnabled(false);
			cameraManager.setAspectRatio(targetRatio);
			previewStarted = false;
			fadeView(cameraView, 100, 1, 0);
			stopCamera();
			cameraView.setFaceCoverBitmap(null);
			startCamera();
			if (videoRecorder != null) {
				// 停止视频
				videoRecorder.release();
				videoRecorder = null;
			}
		}
	}

	/**
	 * Height follows the preview's proportions: a 1080 px wide view with previewWidth 480 and
	 * previewHeight 640 becomes 1080 × 640 / 480 = 1440 px tall. The 16:9 layout starts at the top
	 * with white icons; other ratios sit 56 dp down with black icons.
	 */
	private void applyAspectRatio(AspectRatio aspectRatio) {
		int surfaceWidth, surfaceHeight;
		surfaceWidth = cameraView.getWidth();
		surfaceHeight = surfaceWidth * previewHeight / previewWidth;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, surfaceHeight);
		if (aspectRatio == AspectRatio.RATIO_16_9) {
			layoutParams.topMargin = 0;
			mBtnBack.setImageResource(R.drawable.back_white);
			mBtnCamearSwitch.setImageResource(R.drawable.switch_camera_white);
			mBtnFilter.setImageResource(R.drawable.btn_filter_white);
			mBtnAspectRatio.setImageResource(R.drawable.ratio9_16);
		} else {
			if (aspectRatio == AspectRatio.RATIO_4_3) {
				mBtnAspectRatio.setImageResource(R.drawable.ratio3_4);
			} else {
				mBtnAspectRatio.setImageResource(R.drawable.ratio1_1);
			}
			layoutParams.topMargin = (int) DisplayUtil.dpToPx(56);
			mBtnBack.setImageResource(R.drawable.back_black);
			mBtnCamearSwitch.setImageResource(R.drawable.switch_camera_black);
			mBtnFilter.setImageResource(R.drawable.btn_filter_black);
		}
		updateBeautyIcon();

		cameraView.setLayoutParams(layoutParams);
	}

	/**
	 * Animates the view's alpha through the given values; callers pass 0 to 1 to fade in and 1 to
	 * 0 to fade out.
	 */
	private void fadeView(final View view, long duration, float... values) {
		ValueAnimator alpha = ValueAnimator.ofFloat(values);
		alpha.setDuration(duration);
		alpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				view.setAlpha(value);
			}
		});
		alpha.start();
	}

	/**
	 * Id 1 switches to 0 and marks the view as front, and id 0 switches to 1 and marks it as back,
	 * matching the CAMERA-FRONT and CAMERA-BACK labels; any other id only logs.
	 */
	@OnClick(R.id.btn_camera_switch)
	public void switchCamera(View view) {
		if (this.cameraManager.getCameraId() == 1) {
			this.cameraManager.openCamera(0);
			this.cameraView.setFrontCamera(true);
		} else if (this.cameraManager.getCameraId() == 0) {
			this.cameraManager.openCamera(1);
			this.cameraView.setFrontCamera(false);
		}
		Analytics.logEvent("Operation", "Action_Camera_Switch");
	}

	@OnClick(R.id.btn_filter)
	public void switchFilterClick(View view) {
		this.setFilterPanelVisible(true);
	}

	/**
	 * Does nothing when the state is unchanged. The filter list is hidden by sliding it 100 dp
	 * down, not by changing its visibility.
	 */
	private void setFilterPanelVisible(boolean visible) {
		if (this.filterPanelShown != visible) {
			this.filterPanelShown = visible;
			if (this.filterPanelShown) {
				this.mFilterListView.setVisibility(View.VISIBLE);
				this.mStickerMore.setVisibility(View.INVISIBLE);
				ObjectAnimator.ofFloat(this.mStickerListView, "alpha", 1, 0)
						.setDuration(200).start();
				ObjectAnimator.ofFloat(this.mFilterListView, "translationY",
						DisplayUtil.dpToPx(100), 0).setDuration(300).start();
			} else {
				this.mStickerMore.setVisibility(View.VISIBLE);
				ObjectAnimator.ofFloat(this.mStickerListView, "alpha", 0, 1)
						.setDuration(200).start();
				ObjectAnimator.ofFloat(this.mFilterListView, "translationY", 0,
						DisplayUtil.dpToPx(100)).setDuration(300).start();
			}
		}
	}

	/**
	 * Only ACTION_DOWN is checked. A touch above the category panel, or outside the filter list's
	 * vertical band, closes that panel and is consumed, so it neither focuses nor reaches other
	 * views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.layoutCategory.isShown()) {
				Rect rect = new Rect();
				this.layoutCategory.getGlobalVisibleRect(rect);
				if (ev.getY() < rect.top) {
					hideCategoryPanel();
					return true;
				}
			} else if (this.filterPanelShown) {
				Rect rect = new Rect();
				this.mFilterListView.getGlobalVisibleRect(rect);
				if (ev.getY() < rect.top || ev.getY() > rect.bottom) {
					this.setFilterPanelVisible(false);
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Reverse of the category-panel opening in initStickerUi's more-button handler.
	 */
	private void hideCategoryPanel() {
		this.mBottomToolbar.setVisibility(View.VISIBLE);
		this.layoutCategory.setVisibility(View.GONE);
		ObjectAnimator.ofFloat(this.mBottomToolbar, "alpha", 0, 1)
				.setDuration(200).start();
		ObjectAnimator.ofFloat(this.layoutCategory, "alpha", 1, 0)
				.setDuration(200).start();
	}

	/**
	 * The encoders are built with the recorder and recordListener and are not kept here;
	 * recordListener gives the video encoder to cameraView once it starts. Controls that would
	 * change the recording are hidden or disabled until onRecordStop. An IOException is rethrown
	 * as a RuntimeException.
	 */
	@Override
	public void onRecordStart() {
		cancelTeachTip();
		try {
			videoRecorder = new VideoRecorder();
			new VideoEncoder(videoRecorder, recordListener, this.previewWidth,
					this.previewHeight);
			new AudioEncoder(videoRecorder, recordListener);

			videoRecorder.prepare();
			videoRecorder.startRecording();
			mBtnAspectRatio.setEnabled(false);
			mTopToolbar.setVisibility(View.GONE);
			mBtnFilter.setVisibility(View.GONE);
			mStickerMore.setVisibility(View.INVISIBLE);
			mBtnCamearSwitch.setVisibility(View.GONE);
			mStickerListView.setVisibility(View.GONE);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Start Recording Exception");
		}
	}

	/**
	 * Controls come back first. A recording over 800 ms logs a label such as
	 * "PACKAGE-MAIN|STRICKER-NONE|RATIO-…|CAMERA-FRONT" and opens ShareActivity with the output
	 * path; a shorter press is treated as a photo through pendingPhotoCapture.
	 */
	@Override
	public void onRecordStop(int recordingDurationInMillis) {
		mTopToolbar.setVisibility(View.VISIBLE);
		mBtnFilter.setVisibility(View.VISIBLE);
		mBtnCamearSwitch.setVisibility(View.VISIBLE);
		mStickerListView.setVisibility(View.VISIBLE);
		mStickerMore.setVisibility(View.VISIBLE);
		mBtnAspectRatio.setEnabled(true);
		if (videoRecorder != null) {
			videoRecorder.stopRecording();
			if (recordingDurationInMillis > 800) {// 录制时长满足
				if (stickerEngine != null) {
					String target = stickerEngine.getCurrentPackage();
					target = target == null ? "PACKAGE-MAIN"
							: "PACKAGE-" + target;
					String sticker = stickerEngine.getCurrentSticker();
					sticker = target + (sticker == null ? "|STRICKER-NONE"
							: "|STRICKER-" + sticker);
					sticker += "|RATIO-"
							+ aspectRatioNames[aspectRatioIndex
									% aspectRatioNames.length];
					if (cameraManager.getCameraId() == 1) {
						sticker += "|CAMERA-BACK";
					} else if (cameraManager.getCameraId() == 0) {
						sticker += "|CAMERA-FRONT";
					}
					Analytics.logEventWithLabel("Operation", "Action_Camera_Video", sticker);
				}
				Intent intent = new Intent(getApplicationContext(),
						ShareActivity.class);
				// 传递视频文件地址
				intent.putExtra("video_play_path", videoRecorder.getOutputPath());
				intent.putExtra("ext_from", 0);
				intent.putExtra("ext_sticker",
						stickerEngine.getCurrentSticker());
				// The reference is dropped once ShareActivity has the path, so a later ratio
				// switch does not release this recorder.
				videoRecorder = null;
				startActivityForResult(intent, 1000);
			} else {
				pendingPhotoCapture = true;
			}
		}
	}

	/**
	 * Only sets the flag and logs; the photo itself is taken by faceFrameRunnable on the next
	 * processed frame.
	 */
	@Override
	public void onTakePhoto() {
		cancelTeachTip();
		pendingPhotoCapture = true;
		if (stickerEngine != null) {
			String target = stickerEngine.getCurrentPackage();
			target = target == null ? "PACKAGE-MAIN" : "PACKAGE-" + target;
			String sticker = stickerEngine.getCurrentSticker();
			sticker = target + (sticker == null ? "|STRICKER-NONE" : "|STRICKER-"
					+ sticker);
			sticker += "|RATIO-"
					+ aspectRatioNames[aspectRatioIndex % aspectRatioNames.length];
			if (cameraManager.getCameraId() == 1) {
				sticker += "|CAMERA-BACK";
			} else if (cameraManager.getCameraId() == 0) {
				sticker += "|CAMERA-FRONT";
			}
			Analytics.logEventWithLabel("Operation", "Action_Camera_Photo", sticker);
		}
	}

	/**
	 * Ignored until the preview has started and the camera can focus. Taps are debounced: each
	 * call removes the previous pending focus and posts a new one 100 ms later, whose exceptions
	 * are only printed.
	 */
	private void triggerFocus(final float x, final float y) {
		if (previewStarted && cameraManager.canFocus()) {
			if (pendingFocusRunnable != null) {
				cameraView.removeCallbacks(pendingFocusRunnable);
			}
			pendingFocusRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						focusIndicator.showAt(x, y);
						cameraManager.focus(x, y,
								cameraView.getWidth(),
								cameraView.getHeight());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			cameraView.postDelayed(pendingFocusRunnable, 100);
		}
	}

	@Override
	public void onAdError(AdView adView, AdError adError) {
		// A failed home ad hides its entry button; a failed result ad changes nothing but the log.
		if (adView == homeAd) {
			mBtnAd.setVisibility(View.GONE);
		}
		Log.d("giftAd", "onError: " + adError.getMessage());
	}

	@Override
	public void onAdLoaded(AdView adView) {
		// For the result ad the dialog is shown, the count is raised and the check time becomes
		// the last show time, and both are persisted; a load that never arrives therefore does not
		// count.
		if (adView == homeAd) {
			mBtnAd.setVisibility(View.VISIBLE);
			Log.d("MainonAdLoaded", "giftAd: " + adView.getInfo());
		} else if (adView == resultAd) {
			if (resultAdDialog == null) {
				resultAdDialog = new WatermarkTaskDialog(activity, false);
			}
			resultAdDialog.show();
			resultAdDialog.setAd(resultAd);
			resultAdCount++;
			lastResultAdTime = resultAdCheckTime;
			PrefsUtil.putInt("pref_result_quit_ad_count", resultAdCount);
			PrefsUtil.putLong("pref_result_quit_ad_time", lastResultAdTime);
			Analytics.logEvent("Operation", "Action_Ad_ResultBack_Show");
			Log.d("MainonAdLoaded", "resultBackAd: " + adView.getInfo());
		}
	}

	@Override
	public void onAdClicked(AdView adView) {
		if (adView == homeAd) {
			Analytics.logEvent("Operation", "Action_Ad_HomeIntersti_Click");
		} else if (adView == resultAd) {
			Analytics.logEvent("Operation", "Action_Ad_ResultBack_Click");
		}
	}

	/**
	 * Attaches the video encoder to the view when it starts and detaches it when it stops; audio
	 * encoder events are ignored.
	 */
	private final Recorder.RecorderStateListener recordListener = new Recorder.RecorderStateListener() {
		@Override
		public void onRecorderStarted(Recorder encoder) {
			if (encoder instanceof VideoEncoder) {
				cameraView.setVideoEncoder((VideoEncoder) encoder);
			}

		}

		@Override
		public void onRecorderStopped(Recorder encoder) {
			if (encoder instanceof VideoEncoder) {
				cameraView.setVideoEncoder(null);
			}
		}
	};

	/**
	 * Forwards device orientation in degrees to the tracker once it exists; onResume enables it
	 * and onPause disables it. OrientationEventListener reports ORIENTATION_UNKNOWN (-1) when the
	 * device lies flat, and that value is forwarded as is.
	 */
	public class OrientationListener extends OrientationEventListener {

		public OrientationListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (faceTracker != null) {
				faceTracker.setOrientation(orientation);
			}
		}
	}

	/**
	 * After 10 s the timer thread sends message 1000 to a Handler created here on the main thread,
	 * so the dialog is shown on the UI thread. It only schedules while the tip is still pending.
	 */
	private void scheduleTeachTip() {
		if (teachTipPending) {
			@SuppressLint("HandlerLeak")
			Handler handler = new Handler() {
				public void handleMessage(android.os.Message msg) {
					switch (msg.what) {
					case 1000:
						teachTipDialog.show();
						teachTipPending = false;
						break;
					default:
						break;
					}
				}
			};
			teachTipTask = new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(1000);
				}
			};
			teachTipTimer = new Timer();
			teachTipTimer.schedule(teachTipTask, 10 * 1000);
		}
	}

	/**
	 * Called on pause, record start and photo, so the tip never interrupts those; a cancelled
	 * Timer cannot be reused, which is why scheduleTeachTip makes a new one.
	 */
	private void cancelTeachTip() {
		if (teachTipTimer != null) {
			teachTipTimer.cancel();
		}
		if (teachTipTask != null) {
			teachTipTask.cancel();
		}
	}

	/**
	 * The stored value cycles across launches: 0 leaves the tip pending and stays 0, 1 becomes 2,
	 * and 2 becomes 0, so after a stored 1 the tip is pending again on the third launch.
	 */
	private void initTeachTip() {
		if (teachTipDialog == null) {
			teachTipDialog = new TeachTipDialog(activity);
		}
		int teachTip = PrefsUtil.getInt("pref_teach_tip", 0);
		if (teachTip == 0) {
			teachTipPending = true;
		} else {
			teachTipPending = false;
		}
		if (teachTip == 1) {
			PrefsUtil.putInt("pref_teach_tip", 2);
		} else if (teachTip == 2) {
			PrefsUtil.putInt("pref_teach_tip", 0);
		}
	}

	/**
	 * Decides whether to load the result ad, which onAdLoaded then shows and counts. A day after
	 * the last show the count resets; at 3 nothing loads; at 1 or 2 it loads only after 20
	 * minutes. If the in-memory count is 0 it is reloaded from prefs first. Example: count 1, last
	 * shown 15 minutes ago gives no load, while 25 minutes loads.
	 */
	private void checkResultAdPolicy() {
		resultAdCheckTime = System.currentTimeMillis();
		// A zero in memory is filled from prefs; if prefs also hold 0, the gap exceeds one day and
		// the count resets with a load.
		if (lastResultAdTime == 0) {
			lastResultAdTime = PrefsUtil
					.getLong("pref_result_quit_ad_time", 0L);
		}
		if (resultAdCheckTime - lastResultAdTime > oneDayMillis) {
			resultAdCount = 0;
			lastResultAdTime = 0;
			PrefsUtil.putInt("pref_result_quit_ad_count", 0);
			PrefsUtil.putLong("pref_result_quit_ad_time", 0L);
			resultAd.load();
			Log.d("isShowResultBackAd", "more than one day...");
		} else
		// 已展示三次则不再展示
		if (resultAdCount == 3) {
			Log.d("isShowResultBackAd", "resultBackAdCount == 3");
		} else
		// 已展示1-2次，且超过时间间隔
		if (resultAdCount > 0 && resultAdCount < 3
				&& resultAdCheckTime - lastResultAdTime > resultAdMinIntervalMillis) {
			resultAd.load();
			Log.d("isShowResultBackAd", "resultBackAdCount: " + resultAdCount
					+ " -- AdTimeInterval: "
					+ (resultAdCheckTime - lastResultAdTime));
		} else {
			// 用pref文件中保存的展示次数进行判断
			resultAdCount = PrefsUtil.getInt("pref_result_quit_ad_count", 0);
			if (resultAdCount == 0) {
				resultAd.load();
				Log.d("isShowResultBackAd", "pref Count: " + resultAdCount);
			} else if (resultAdCount < 3
					&& resultAdCheckTime - lastResultAdTime > resultAdMinIntervalMillis) {
				resultAd.load();
				Log.d("isShowResultBackAd", "pref Count: "
						+ resultAdCount
						+ " -- AdTimeInterval: "
						+ (resultAdCheckTime - lastResultAdTime));
			}
		}
	}
}
