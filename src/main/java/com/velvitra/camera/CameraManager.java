/*
 * Drives the legacy android.hardware.Camera on its own handler thread. openCamera closes any open
 * camera, picks the device facing the requested way, and chooses a preview size no wider than 1280
 * that is closest to the aspect ratio. It then starts a buffered preview into an unused
 * SurfaceTexture. Each frame goes first to the GL view and then to the event listener wrapped in a
 * FrameData, whose release hands the buffer back. Both listeners must be set before opening, and
 * release closes the camera and then ends the thread.
 */
package com.velvitra.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import com.velvitra.frame.FrameData;
import com.velvitra.sticker.view.CameraGLSurfaceView;

import java.io.IOException;
import java.util.Collections;

// Camera ids are the app's: 0 = front, 1 = back.
public class CameraManager {
	private final CameraGLSurfaceView view;
	private final Handler handler;
	private CameraInfo.CameraOpenListener openListener;
	private CameraInfo.CameraEventListener eventListener;
	/**
	 * Written on the camera thread and read by canFocus and focus on the caller's thread, hence
	 * volatile.
	 */
	private volatile Camera camera;
	/**
	 * Set before the open is posted, so getCameraId reports the requested camera even before it
	 * has opened.
	 */
	private int cameraId = 0;
	private AspectRatio aspectRatio = AspectRatio.values()[0];

	public CameraManager(Activity activity, CameraGLSurfaceView view) {
		this.view = view;
		HandlerThread thread = new HandlerThread("camera");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public void setCameraOpenListener(CameraInfo.CameraOpenListener listener) {
		openListener = listener;
	}

	public void setCameraEventListener(CameraInfo.CameraEventListener listener) {
		eventListener = listener;
	}

	public void openCamera(final int id) {
		cameraId = id;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the camera thread, so opens and closes happen strictly in the order they
				// were posted.
				close();
				// If no device faces that way, the app id itself is used as the device index; if
				// several do, the last match is taken.
				int index = id;
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, cameraInfo);
					if (cameraInfo.facing == (id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT
							: Camera.CameraInfo.CAMERA_FACING_BACK)) {
						index = i;
					}
				}
				camera = Camera.open(index);
				Camera.Parameters params = camera.getParameters();
				Camera.Size size = null;
				for (Camera.Size candidate : params.getSupportedPreviewSizes()) {
					if (candidate.width <= 1280 && (size == null || score(candidate) < score(size))) {
						size = candidate;
					}
				}
				params.setPreviewSize(size.width, size.height);
				camera.setParameters(params);
				// Captures aspectRatio now, so a later setAspectRatio has no effect until the next
				// openCamera.
				final CameraInfo opened = new CameraInfo(id, size.width, size.height, aspectRatio);
				camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						// Both consumers get the same array, and the camera gets it back only
						// through FrameData.release. The listener must release every frame, or the
						// three buffers run out and frames stop arriving.
						view.setFrame(data, opened);
						eventListener.onFrameAvailable(new FrameData(data, camera),
								opened.getImageWidth(), opened.getImageHeight(), opened);
					}
				});
				for (int i = 0; i < 3; i++) {
					// The default NV21 preview format uses 1.5 bytes per pixel, so a 1280x720
					// preview needs 1,382,400 bytes.
					camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
				}
				try {
					// Preview needs a target before startPreview; texture name 0 serves only as a
					// sink, and frames are taken from the callback instead.
					camera.setPreviewTexture(new SurfaceTexture(0));
				} catch (IOException e) {
					e.printStackTrace();
				}
				camera.startPreview();
				openListener.onCameraOpened(opened);
			}
		});
	}

	// Nearest the ratio's frame aspect, then the largest.
	private float score(Camera.Size size) {
		// With RATIO_4_3, a 1280x960 size scores 0 - 1280 = -1280, while 1280x720 scores 44444 -
		// 1280 = 43164. The factor of 100000 makes aspect error dominate, and width only breaks
		// near-ties.
		return Math.abs((float) size.width / size.height - aspectRatio.frameAspect) * 100000 - size.width;
	}

	private void close() {
		if (camera != null) {
			// The callback is cleared first, so no frame is delivered to a released camera.
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void closeCamera() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}

	public void release() {
		closeCamera();
		// quitSafely lets the close already posted run before the looper stops.
		handler.getLooper().quitSafely();
	}

	public int getCameraId() {
		return cameraId;
	}

	public void setAspectRatio(AspectRatio aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public AspectRatio getAspectRatio() {
		return aspectRatio;
	}

	/**
	 * Only reports whether a camera object exists; an open or close may still be pending on the
	 * camera thread.
	 */
	public boolean canFocus() {
		return camera != null;
	}

	public void focus(float x, float y, int width, int height) {
		// Copied to a local so a concurrent close cannot swap it mid-call. Callers are expected to
		// check canFocus first, because a null camera throws here.
		Camera camera = this.camera;
		Camera.Parameters params = camera.getParameters();
		if (params.getMaxNumFocusAreas() > 0) {
			// Maps a touch on a portrait view into the camera's -1000..1000 area space, swapping
			// axes for the quarter turn. The centre is clamped to ±900 so the 200-wide square
			// stays inside. A touch at (540, 480) on a 1080x1920 view gives cx = -500 and cy = 0.
			int cx = Math.max(-900, Math.min(900, (int) (y / height * 2000 - 1000)));
			int cy = Math.max(-900, Math.min(900, (int) (1000 - x / width * 2000)));
			// The front camera (app id 0) negates cy to undo the mirroring.
			if (cameraId == 0) {
				cy = -cy;
			}
			params.setFocusAreas(Collections.singletonList(new Camera.Area(
					new Rect(cx - 100, cy - 100, cx + 100, cy + 100), 1000)));
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(params);
		}
		// autoFocus is triggered even when focus areas are unsupported, and no completion callback
		// is given.
		camera.autoFocus(null);
	}
}
