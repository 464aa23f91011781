/*
 * Immutable description of an open camera: its app-level facing id, the frame size it delivers,
 * the chosen aspect ratio and the preview size derived from them. It also declares the listener
 * interfaces through which the camera reports that it opened, its events and its frames.
 */
package com.velvitra.camera;

import com.velvitra.frame.FrameData;

public class CameraInfo {
	private final int facing;
	private final int previewWidth, previewHeight, imageWidth, imageHeight;
	private final AspectRatio aspectRatio;

	CameraInfo(int facing, int imageWidth, int imageHeight, AspectRatio aspectRatio) {
		this.facing = facing;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.aspectRatio = aspectRatio;
		// The frame is shown turned a quarter (see FrameData.upright), so the preview width is the
		// frame height, and 1:1 crops the height to match. A 1280x720 frame gives a 720x1280
		// preview, or 720x720 for RATIO_1_1.
		previewWidth = imageHeight;
		previewHeight = aspectRatio == AspectRatio.RATIO_1_1 ? imageHeight : imageWidth;
	}

	public int getFacing() {
		return facing;
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public AspectRatio getAspectRatio() {
		return aspectRatio;
	}

	public interface CameraOpenListener {
		void onCameraOpened(CameraInfo info);
	}

	public interface CameraEventListener {
		void onCameraEvent(CameraInfo cameraInfo, int event, Object data);

		void onFrameAvailable(FrameData frameData, int frameWidth, int frameHeight, CameraInfo cameraInfo);
	}
}
