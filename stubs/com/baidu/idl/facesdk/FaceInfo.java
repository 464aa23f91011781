package com.baidu.idl.facesdk;

/**
 * Stand-in for the face SDK's result: a face's box as its centre and width, and its landmarks as
 * x, y pairs, in pixels of the image it was found in.
 */
public class FaceInfo {
	public int centerX, centerY, width;
	public int[] landmarks;
}
