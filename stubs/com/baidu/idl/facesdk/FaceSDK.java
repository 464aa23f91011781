package com.baidu.idl.facesdk;

/**
 * Stand-in for Baidu's native face SDK, which can't be had here. It finds the one region of a gray
 * image that is clearly brighter than the rest and reports it as a face, with landmarks placed in
 * its box; a flat image has no face.
 */
public class FaceSDK {
	public enum AlignMethodType {
		SDM_7PTS, CDNN
	}

	// Offsets from the centre in face widths: eyes, nose, mouth corners, mouth, chin.
	private static final float[] LANDMARKS = {-0.2f, -0.1f, 0.2f, -0.1f, 0, 0.1f, -0.15f, 0.25f,
			0.15f, 0.25f, 0, 0.25f, 0, 0.45f};

	// SDM_7PTS gives 7 landmarks, CDNN the first 5.
	public static FaceInfo[] align(byte[] gray, int rows, int cols, AlignMethodType method) {
		int min = 255, max = 0;
		for (byte value : gray) {
			min = Math.min(min, value & 0xFF);
			max = Math.max(max, value & 0xFF);
		}
		if (max - min < 64) {
			return new FaceInfo[0];
		}
		int threshold = (min + max) / 2, left = cols, top = rows, right = 0, bottom = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				if ((gray[y * cols + x] & 0xFF) > threshold) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		FaceInfo face = new FaceInfo();
		face.centerX = (left + right) / 2;
		face.centerY = (top + bottom) / 2;
		face.width = Math.max(right - left, bottom - top) + 1;
		face.landmarks = new int[method == AlignMethodType.SDM_7PTS ? 14 : 10];
		for (int i = 0; i < face.landmarks.length; i++) {
			face.landmarks[i] = (i % 2 == 0 ? face.centerX : face.centerY)
					+ Math.round(LANDMARKS[i] * face.width);
		}
		return new FaceInfo[] {face};
	}
}
