/*
 * Turns each stored NV21 frame into an upright preview-sized bitmap, applying the current colour
 * filter, brightening inside face boxes when beauty is on, and blending in the face cover.
 * setFrame stores a private copy of a frame; requestRender then composes the picture, hands it to
 * any video encoder and schedules onDrawFrame, which uploads the latest picture as a texture and
 * stretches it over the view. A horizontal fling steps through the filter names. All setters and
 * composing run under this view's lock; only picture is read outside it, from the GL thread.
 */
package com.velvitra.sticker.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.baidu.idl.facesdk.FaceInfo;
import com.camera.black.cat.sticker.R;
import com.velvitra.app.activity.ShareActivity;
import com.velvitra.camera.CameraInfo;
import com.velvitra.encoder.VideoEncoder;
import com.velvitra.frame.FrameData;
import com.velvitra.render.FilterChangeListener;
import com.velvitra.render.filter.Filter;
import com.velvitra.render.filter.FilterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

// The picture is composed on the CPU; the GL renderer only shows it.
public class CameraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private final GestureDetector gestures;
	private FilterChangeListener filterChangeListener;
	/**
	 * Starts as the identity filter at index 0.
	 */
	private Filter filter;
	/**
	 * beauty and front start true and cameraOpen false, so frames are ignored until
	 * setCameraOpenStatus(true).
	 */
	private boolean beauty = true, front = true, cameraOpen;
	/**
	 * Latest frame copy; null until a frame arrives while the camera is open, and again after it
	 * closes.
	 */
	private byte[] frame;
	/**
	 * mapInfo is the frame info map was built for; the check is by identity, so any new info
	 * object rebuilds map, even with equal sizes.
	 */
	private CameraInfo frameInfo, mapInfo;
	/**
	 * For each output pixel, row by row, the index of its source luma byte in the frame.
	 */
	private int[] map;
	/**
	 * ARGB overlay read in compose; it must be at least the preview size.
	 */
	private Bitmap faceCover;
	private FaceInfo[] faces;
	private VideoEncoder videoEncoder;
	/**
	 * volatile because onDrawFrame reads it on the GL thread without taking the lock.
	 */
	private volatile Bitmap picture;
	/**
	 * Texture name made in onSurfaceCreated and filled again on every draw.
	 */
	private int texture;

	public CameraGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The empty name is not in the list, so FilterFactory gives index 0 with the identity
		// matrix.
		filter = FilterFactory.create(context, "");
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only mostly horizontal flings change the filter; the gesture is consumed either
				// way.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					String[] names = getResources().getStringArray(R.array.filter_name);
					// A leftward fling (negative velocity) moves to the next name and a rightward
					// one to the previous, wrapping around; adding length - 1 instead of
					// subtracting 1 keeps the sum non-negative for %. With 4 names, index 0 goes
					// to 1 or to 3.
					int index = (filter.index + (velocityX < 0 ? 1 : names.length - 1)) % names.length;
					setFilter(FilterFactory.create(getContext(), names[index]));
					if (filterChangeListener != null) {
						filterChangeListener.onFilterChanged(index);
					}
				}
				return true;
			}
		});
	}

	/**
	 * Must run once before frames are shown; with RENDERMODE_WHEN_DIRTY, GL draws only when
	 * requestRender is called.
	 */
	public void initRenderer() {
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setFilterChangeListener(FilterChangeListener listener) {
		filterChangeListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always true, so the view keeps getting the rest of a gesture after its down event.
		gestures.onTouchEvent(event);
		return true;
	}

	/**
	 * The clone lets the caller reuse its buffer at once; frames are dropped while the camera is
	 * closed.
	 */
	public synchronized void setFrame(byte[] data, CameraInfo info) {
		if (cameraOpen) {
			frame = data.clone();
			frameInfo = info;
		}
	}

	/**
	 * Closing drops the stored frame, so requestRender and takePhoto stop composing until a new
	 * frame arrives.
	 */
	public synchronized void setCameraOpenStatus(boolean open) {
		cameraOpen = open;
		if (!open) {
			frame = null;
		}
	}

	/**
	 * Clears map so the next compose rebuilds it with the new mirroring.
	 */
	public synchronized void setFrontCamera(boolean front) {
		this.front = front;
		map = null;
	}

	public synchronized void setFilter(Filter filter) {
		this.filter = filter;
	}

	public synchronized void setIsBeauty(boolean beauty) {
		this.beauty = beauty;
	}

	/**
	 * Held by reference and read during the next compose.
	 */
	public synchronized void setFaceCoverBitmap(Bitmap bitmap) {
		faceCover = bitmap;
	}

	/**
	 * The faces only steer beauty here; inFace reads their centres and widths.
	 */
	public synchronized void setFaceInfos(FaceInfo[] faces) {
		this.faces = faces;
	}

	public synchronized void setVideoEncoder(VideoEncoder encoder) {
		videoEncoder = encoder;
	}

	/**
	 * Composes on the calling thread while holding the lock and passes the same bitmap to the
	 * encoder; without a frame it only schedules a redraw of the previous picture.
	 */
	@Override
	public synchronized void requestRender() {
		if (frame != null) {
			picture = compose();
			if (videoEncoder != null) {
				videoEncoder.encode(picture);
			}
		}
		super.requestRender();
	}

	/**
	 * Composes a new picture from the current frame rather than reusing picture, writes it as JPEG
	 * at quality 95 into the files dir, and starts ShareActivity on the UI thread with the path
	 * and sticker name; a failed write only logs and returns.
	 */
	public synchronized void takePhoto(final Activity activity, String sticker) {
		if (frame == null) {
			return;
		}
		// Named by the current time in milliseconds.
		File file = new File(activity.getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			compose().compress(Bitmap.CompressFormat.JPEG, 95, out);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		final Intent intent = new Intent(activity, ShareActivity.class)
				.putExtra("photo_path", file.getPath()).putExtra("ext_sticker", sticker);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivityForResult(intent, 1000);
			}
		});
	}

	// Pixel by pixel: the frame, the filter, beauty inside the face boxes, the face cover.
	private Bitmap compose() {
		// fw, fh are the camera image size; w, h the upright preview size, which the result takes.
		int fw = frameInfo.getImageWidth(), fh = frameInfo.getImageHeight();
		int w = frameInfo.getPreviewWidth(), h = frameInfo.getPreviewHeight();
		// Built on the first compose, again after setFrontCamera, and whenever a different
		// CameraInfo object comes in.
		if (map == null || mapInfo != frameInfo) {
			map = FrameData.upright(fw, fh, w, h, front);
			mapInfo = frameInfo;
		}
		// A ColorMatrix array is 4 rows of 5: row c gives channel c from R, G, B, A and an offset,
		// and the alpha column, entry c * 5 + 3, is not used here.
		float[] matrix = filter.matrix.getArray();
		// Without a face cover, cover stays all zero, and zero alpha leaves every pixel as the
		// camera gave it.
		int[] cover = new int[w * h], colors = new int[w * h];
		if (faceCover != null) {
			faceCover.getPixels(cover, 0, w, 0, 0, w, h);
		}
		for (int i = 0; i < colors.length; i++) {
			// NV21 holds fw * fh luma bytes, then rows of V, U pairs at half resolution both ways;
			// pixel s at column s % fw, row s / fw shares the pair at chroma row s / fw / 2,
			// column rounded down to even. Example with fw 640, fh 480: s = 1283 (column 3, row 2)
			// gives uv = 307200 + 640 + 2. The unsigned shift takes the cover's alpha as 0 to 255.
			int s = map[i], uv = fw * fh + s / fw / 2 * fw + (s % fw & ~1), alpha = cover[i] >>> 24;
			// Bytes are masked to 0 to 255, and chroma is centred on 128.
			float y = frame[s] & 0xFF, v = (frame[uv] & 0xFF) - 128, u = (frame[uv + 1] & 0xFF) - 128;
			// Full-range YUV to RGB; results can leave 0 to 255 until clamped below.
			float r = y + 1.402f * v, g = y - 0.344f * u - 0.714f * v, b = y + 1.772f * u;
			// Beauty needs a face list, tested at the output pixel's column and row.
			boolean lighten = beauty && faces != null && inFace(i % w, i / w);
			colors[i] = 0xFF000000;
			// c = 0, 1, 2 are red, green and blue, which sit at shifts 16, 8 and 0 in an ARGB int.
			for (int c = 0; c < 3; c++) {
				float value = matrix[c * 5] * r + matrix[c * 5 + 1] * g + matrix[c * 5 + 2] * b
						+ matrix[c * 5 + 4];
				// Clamped before brightening and blending, so the result stays within 0 to 255.
				value = Math.max(0, Math.min(255, value));
				if (lighten) {
					// Moves a quarter of the way to white: 100 becomes 138.75.
					value += (255 - value) / 4;
				}
				// Blends with the cover's channel: alpha 255 shows only the cover, 0 only the
				// camera. The shift parses as 16 - (8 * c) before >>, and & 0xFF comes last.
				value = (value * (255 - alpha) + (cover[i] >> 16 - 8 * c & 0xFF) * alpha) / 255;
				// The cast truncates; alpha is already 0xFF from the line above.
				colors[i] |= (int) value << 16 - 8 * c;
			}
		}
		// Every call returns a new bitmap.
		return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * A face's box is a square of side face.width around its centre, checked on both axes against
	 * the width; points on the edge count.
	 */
	private boolean inFace(int x, int y) {
		for (FaceInfo face : faces) {
			if (Math.abs(x - face.centerX) * 2 <= face.width && Math.abs(y - face.centerY) * 2 <= face.width) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Only one texture is ever made; each draw uploads the whole picture into it again.
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		texture = textures[0];
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Read once into a local, so a requestRender on another thread cannot swap the picture
		// mid-draw.
		Bitmap picture = this.picture;
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		if (picture != null) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			// The crop rect that follows starts at the bottom row with a negative height, reading
			// the rows in reverse, and glDrawTexiOES stretches the result over the whole view.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, picture, 0);
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
					new int[] {0, picture.getHeight(), picture.getWidth(), -picture.getHeight()}, 0);
			((GL11Ext) gl).glDrawTexiOES(0, 0, 0, getWidth(), getHeight());
		}
	}
}
