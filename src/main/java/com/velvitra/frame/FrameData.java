/*
 * Pairs one camera preview buffer with the camera that filled it, so the consumer can hand the
 * buffer back when done. It also builds the index map used to read a frame upright.
 */
package com.velvitra.frame;

import android.hardware.Camera;

public class FrameData {
	private final byte[] data;
	private final Camera camera;

	public FrameData(byte[] data, Camera camera) {
		this.data = data;
		this.camera = camera;
	}

	public byte[] getData() {
		return data;
	}

	public void release() {
		try {
			// Requeues this exact array for new frames, so data must not be read after release.
			camera.addCallbackBuffer(data);
		} catch (RuntimeException e) {
			// The camera was closed meanwhile.
		}
	}

	// The fw x fh frame's index of each upright pw x ph pixel: turned a quarter clockwise, mirrored
	// for the front camera, centre-cropped.
	public static int[] upright(int fw, int fh, int pw, int ph, boolean mirror) {
		int[] map = new int[pw * ph];
		for (int y = 0; y < ph; y++) {
			for (int x = 0; x < pw; x++) {
				// Centre crop: with fw=1280, fh=720, pw=ph=720, source columns start at y + 280,
				// skipping 280 frame columns on each side. Pixel (0, 0) without mirroring reads
				// 719 * 1280 + 280.
				int ux = x + (fh - pw) / 2;
				map[y * pw + x] = (mirror ? ux : fh - 1 - ux) * fw + y + (fw - ph) / 2;
			}
		}
		return map;
	}
}
