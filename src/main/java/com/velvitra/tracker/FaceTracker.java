/*
 * Builds a gray image for face detection from an NV21 frame and maps detected faces back to
 * preview pixels. configure must run first: it stores the preview size and mirroring and builds
 * the upright pixel map. process samples luma through that map, at half or full size, and turns
 * the result by the current orientation; setFaces then undoes the scale and turns of the latest
 * process call, so each setFaces must follow the process call that found its faces.
 */
package com.velvitra.tracker;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.frame.FrameData;

// The gray image is the upright preview turned for the device's orientation, so faces stand up.
public class FaceTracker {
	private int previewWidth, previewHeight;
	private boolean front;
	private int[] map;
	/**
	 * volatile, so an orientation set on one thread is seen by process on another.
	 */
	private volatile int turns;
	/**
	 * Both record the latest process call for setFaces to undo.
	 */
	private int scale = 1, imageTurns;

	public void configure(int previewHeight, int previewWidth, int imageHeight, int imageWidth,
			boolean front) {
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		this.front = front;
		map = FrameData.upright(imageWidth, imageHeight, previewWidth, previewHeight, front);
	}

	public void setOrientation(int orientation) {
		// Rounds to the nearest quarter turn: 100 gives 145 / 90 = 1, and 350 gives 395 / 90 = 4,
		// then % 4 = 0; a negative angle gives 0.
		turns = orientation < 0 ? 0 : (orientation + 45) / 90 % 4;
	}

	// Half size unless fullSize: faster to track.
	public FaceResult process(byte[] nv21, boolean fullSize) {
		scale = fullSize ? 1 : 2;
		// The front camera turns the opposite way; 4 - 0 gives 4, which turn reads as 0 through k
		// % 4.
		imageTurns = front ? 4 - turns : turns;
		// Half size halves both sides by integer division: 640 x 480 becomes 320 x 240.
		int w = previewWidth / scale, h = previewHeight / scale;
		byte[] gray = new byte[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Takes every scale-th pixel of every scale-th row of the upright preview and
				// stores it at its turned position.
				gray[turn(x, y, w, h, imageTurns)] = nv21[map[y * scale * previewWidth + x * scale]];
			}
		}
		// An odd number of quarter turns swaps width and height.
		return imageTurns % 2 == 0 ? new FaceResult(gray, w, h) : new FaceResult(gray, h, w);
	}

	/**
	 * Changes the faces in place: centres and landmarks become preview pixels and the width is
	 * multiplied by the scale.
	 */
	public void setFaces(FaceInfo[] faces) {
		for (FaceInfo face : faces) {
			int[] centre = toPreview(face.centerX, face.centerY);
			face.centerX = centre[0];
			face.centerY = centre[1];
			face.width *= scale;
			// landmarks holds x, y pairs, hence the step of 2.
			for (int i = 0; i < face.landmarks.length; i += 2) {
				int[] point = toPreview(face.landmarks[i], face.landmarks[i + 1]);
				face.landmarks[i] = point[0];
				face.landmarks[i + 1] = point[1];
			}
		}
	}

	/**
	 * Undoes the turn with 4 - imageTurns quarter turns, giving turn the turned image's sides,
	 * then scales up. Example at full size with w 4, h 3 and one turn: point (2, 1) went to index
	 * 2 * 3 + 3 - 1 - 1 = 7, i.e. (1, 2) in the 3-wide turned image; turn(1, 2, 3, 4, 3) gives (3
	 * - 1 - 1) * 4 + 2 = 6, which is x 2, y 1 again.
	 */
	private int[] toPreview(int x, int y) {
		int w = previewWidth / scale, h = previewHeight / scale;
		int p = imageTurns % 2 == 0 ? turn(x, y, w, h, 4 - imageTurns) : turn(x, y, h, w, 4 - imageTurns);
		return new int[] {p % w * scale, p / w * scale};
	}

	/**
	 * Index, in the turned image laid out row by row, of pixel (x, y) of a w x h image turned k
	 * quarter turns clockwise; for odd k the turned image is h wide.
	 */
	private static int turn(int x, int y, int w, int h, int k) {
		switch (k % 4) {
		case 1:
			return x * h + h - 1 - y;
		case 2:
			return (h - 1 - y) * w + w - 1 - x;
		case 3:
			return (w - 1 - x) * h + y;
		default:
			return y * w + x;
		}
	}
}
