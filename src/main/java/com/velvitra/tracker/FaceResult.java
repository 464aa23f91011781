/*
 * Holds the gray image built for face detection with its width and height, already swapped when
 * the image was turned an odd number of quarter turns.
 */
package com.velvitra.tracker;

public class FaceResult {
	private final byte[] imageData;
	private final int width, height;

	FaceResult(byte[] imageData, int width, int height) {
		this.imageData = imageData;
		this.width = width;
		this.height = height;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
