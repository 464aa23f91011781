/*
 * Loads a sticker's image parts from its config and draws them over each tracked face into a cover
 * bitmap. load records where the sticker lives and decodes its parts at once. pause recycles the
 * parts and sets the list to null, and drawFaceCover or resume decode them again when they find it
 * null. A change of align method found in a config is pushed to the listener. load, pause, resume
 * and drawFaceCover are synchronized, so they run one at a time on an engine.
 */
package com.velvitra.sticker.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.view.CameraGLSurfaceView;
import com.velvitra.utils.AssetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A sticker is a folder (in assets sticker/, the sticker folder, or a theme pack's assets sticker/)
 * whose "config" names its align method ("sdm" or "cdnn"), then a line a part: "image dx dy size",
 * the part centred dx, dy face widths from the face's centre, size face widths wide.
 */
public class StickerEngine {
	private final Context context;
	private StickerEngineListener listener;
	private String currentSticker, currentPackage;
	/**
	 * downloaded makes open read from the sticker folder instead of assets; sdm is the align
	 * method read from the last config that got that far.
	 */
	private boolean downloaded, sdm;
	/**
	 * Null after pause until the next decode; when a config fails part way, it keeps the parts
	 * decoded before the failure, possibly none.
	 */
	private List<Part> parts;
	/**
	 * Size of the camera preview that face coordinates are given in; drawFaceCover scales from it
	 * to the bitmap's size.
	 */
	private int previewWidth, previewHeight;

	/**
	 * Decodes the sticker at once, before any listener exists, so an SDM mode found here is only
	 * reported later, by setListener.
	 */
	public StickerEngine(Context context, String packageName, int width, String sticker,
			CameraGLSurfaceView view, int previewHeight, int previewWidth, boolean downloaded) {
		this.context = context;
		setPreviewSize(previewHeight, previewWidth);
		load(packageName, sticker, downloaded);
	}

	/**
	 * One subfolder per downloaded sticker, named after the sticker, holding its config and
	 * images.
	 */
	public static File getStickerDir(Context context) {
		return new File(context.getFilesDir(), "sticker");
	}

	/**
	 * Reports the mode to a new listener only when it is SDM; the listener must not be null.
	 */
	public synchronized void setListener(StickerEngineListener listener) {
		this.listener = listener;
		if (sdm) {
			listener.onAlignModeChanged(true);
		}
	}

	/**
	 * Height comes before width, here and in the constructor.
	 */
	public synchronized void setPreviewSize(int previewHeight, int previewWidth) {
		this.previewHeight = previewHeight;
		this.previewWidth = previewWidth;
	}

	public String getCurrentSticker() {
		return currentSticker;
	}

	public String getCurrentPackage() {
		return currentPackage;
	}

	/**
	 * Reads from assets: the app's own when packageName is null, else that package's.
	 */
	public void loadSticker(String packageName, String path) {
		load(packageName, path, false);
	}

	public void loadDownloadedSticker(String name) {
		load(null, name, true);
	}

	/**
	 * Frees the parts and clears both names.
	 */
	public synchronized void clearSticker() {
		pause();
		currentSticker = null;
		currentPackage = null;
	}

	/**
	 * pause comes first so the old bitmaps are recycled before parts is replaced; getName keeps
	 * only the last path element, so "sticker/cat" and "cat" both select "cat".
	 */
	private synchronized void load(String packageName, String path, boolean fromStickerDir) {
		pause();
		currentPackage = packageName;
		currentSticker = new File(path).getName();
		downloaded = fromStickerDir;
		decodeParts();
	}

	/**
	 * The first config line picks the align method and each further line makes one part; any
	 * failure to open, read or parse ends the loop through the catch.
	 */
	private void decodeParts() {
		parts = new ArrayList<>();
		// Starting from the current mode means a config that cannot be read leaves the mode as it
		// was.
		boolean useSdm = sdm;
		try {
			// Split on \n only; the trims below drop any trailing \r.
			String[] lines = new String(AssetUtil.readAll(open("config")), "UTF-8").split("\n");
			useSdm = "sdm".equals(lines[0].trim());
			// Example: the config "cdnn\nicon.png 0 0 1" makes one part from icon.png, centred on
			// the face and one face width wide. A blank line in the middle has too few fields and
			// ends the loop; a trailing newline adds no line, as split drops trailing empty
			// strings.
			for (int i = 1; i < lines.length; i++) {
				String[] fields = lines[i].trim().split("\\s+");
				parts.add(new Part(BitmapFactory.decodeStream(open(fields[0])),
						Float.parseFloat(fields[1]), Float.parseFloat(fields[2]),
						Float.parseFloat(fields[3])));
			}
		} catch (Exception e) {
			// No such sticker, such as "none": nothing is drawn.
		}
		// The listener hears only real changes, and nothing while it is unset.
		if (useSdm != sdm) {
			sdm = useSdm;
			if (listener != null) {
				listener.onAlignModeChanged(sdm);
			}
		}
	}

	/**
	 * Downloaded stickers are plain files; the others are assets of this app or, given a package
	 * name, of that package through createPackageContext, which throws when the package is not
	 * installed and so leaves the sticker without parts.
	 */
	private InputStream open(String file) throws Exception {
		if (downloaded) {
			return new FileInputStream(new File(getStickerDir(context), currentSticker + "/" + file));
		}
		Context source = currentPackage == null ? context
				: context.createPackageContext(currentPackage, 0);
		return source.getAssets().open("sticker/" + currentSticker + "/" + file);
	}

	/**
	 * Draws every part over every face; without clear, parts go on top of what the bitmap already
	 * holds. faces and previewWidth and previewHeight must be set, as they are dereferenced and
	 * divided by here.
	 */
	public synchronized void drawFaceCover(FaceInfo[] faces, Bitmap bitmap, int width, int height,
			boolean clear) {
		if (clear) {
			bitmap.eraseColor(Color.TRANSPARENT);
		}
		// Decodes again after a pause, so drawing comes back without an explicit resume.
		if (parts == null) {
			decodeParts();
		}
		Canvas canvas = new Canvas(bitmap);
		// Example: a 640 x 480 preview drawn into a 1280 x 960 bitmap gives sx = sy = 2.
		float sx = (float) width / previewWidth, sy = (float) height / previewHeight;
		for (FaceInfo face : faces) {
			for (Part part : parts) {
				// The face width scaled by sx alone is the unit for offsets and size on both axes,
				// so a part keeps its shape even when sx and sy differ.
				float size = face.width * sx;
				// Example: a face 100 wide centred at (200, 150) with sx = sy = 1 and a part with
				// dx 0, dy -0.5 puts the part's centre at (200, 100).
				float x = face.centerX * sx + part.dx * size, y = face.centerY * sy + part.dy * size;
				// Kept at least 1 pixel, as createScaledBitmap rejects zero sizes; the height then
				// follows the image's own aspect ratio.
				int w = Math.max(1, Math.round(part.size * size));
				int h = Math.max(1, w * part.bitmap.getHeight() / part.bitmap.getWidth());
				// The scaled copy is cached in the part and remade only when the width changes,
				// the only input h has besides the fixed source image.
				if (part.scaled == null || part.scaled.getWidth() != w) {
					part.scaled = Bitmap.createScaledBitmap(part.bitmap, w, h, true);
				}
				// x, y is the part's centre, so the top-left corner lies half the size back on
				// each axis.
				canvas.drawBitmap(part.scaled, x - w / 2f, y - h / 2f, null);
			}
		}
	}

	/**
	 * Only the source bitmaps are recycled here; a second call does nothing, since parts is
	 * already null.
	 */
	public synchronized void pause() {
		if (parts != null) {
			for (Part part : parts) {
				part.bitmap.recycle();
			}
			parts = null;
		}
	}

	/**
	 * Decodes the current sticker again only if pause dropped it.
	 */
	public synchronized void resume() {
		if (parts == null) {
			decodeParts();
		}
	}

	public void release() {
		pause();
	}

	/**
	 * One image of a sticker with its placement in face widths; scaled holds the copy last drawn.
	 */
	private static class Part {
		final Bitmap bitmap;
		final float dx, dy, size;
		Bitmap scaled;

		Part(Bitmap bitmap, float dx, float dy, float size) {
			this.bitmap = bitmap;
			this.dx = dx;
			this.dy = dy;
			this.size = size;
		}
	}
}
