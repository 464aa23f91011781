/*
 * Passes a frame and its size to FaceSDK.align using a fixed alignment method: CDNN from the
 * public constructor, or the method given to create.
 */
package com.velvitra.camera.face;

import android.content.Context;

import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;

public class FaceAligner {
	private final FaceSDK.AlignMethodType method;

	/**
	 * The context is not used.
	 */
	public FaceAligner(Context context) {
		this(FaceSDK.AlignMethodType.CDNN);
	}

	private FaceAligner(FaceSDK.AlignMethodType method) {
		this.method = method;
	}

	public static FaceAligner create(Context context, FaceSDK.AlignMethodType method) {
		return new FaceAligner(method);
	}

	public FaceInfo[] align(byte[] data, int rows, int cols) {
		return FaceSDK.align(data, rows, cols, method);
	}
}
