/*
 * H.264 encoder track fed with Bitmaps. Each picture is converted in software to semi-planar YUV
 * 4:2:0 and queued as one input buffer. The bit rate is four bits per pixel of frame area per
 * second (720x1280 gives 3,686,400 bit/s), at 30 fps with a key frame every second.
 */
package com.velvitra.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class VideoEncoder extends Recorder {
	private final int width, height;

	public VideoEncoder(VideoRecorder recorder, RecorderStateListener listener, int width, int height) {
		super(recorder, listener, format(width, height));
		this.width = width;
		this.height = height;
	}

	private static MediaFormat format(int width, int height) {
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		return format;
	}

	public void encode(Bitmap picture) {
		int[] argb = new int[width * height];
		// The bitmap must be at least width x height, or getPixels throws.
		picture.getPixels(argb, 0, width, 0, 0, width, height);
		byte[] yuv = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = argb[y * width + x], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
				// Integer BT.601 studio-range luma: white (255, 255, 255) gives 56228 >> 8 = 219,
				// plus 16 = 235.
				yuv[y * width + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
				// Chroma is sampled from the top-left pixel of each 2x2 block.
				if (x % 2 == 0 && y % 2 == 0) {
					// The chroma plane starts after the width*height luma bytes, and each
					// half-height row holds width bytes of interleaved pairs. With width and
					// height 4, pixel (2, 2) maps to 16 + 4 + 2 = 22.
					int i = width * height + y / 2 * width + x;
					// The first byte of each pair is Cb and the second Cr, the NV12 order.
					yuv[i] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
					yuv[i + 1] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
				}
			}
		}
		queue(yuv, yuv.length, false);
	}
}
