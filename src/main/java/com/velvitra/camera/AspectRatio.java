/*
 * Preview aspect choices, each holding the width-to-height ratio of the camera frame requested for
 * it. names and fromName convert to and from the constant names.
 */
package com.velvitra.camera;

public enum AspectRatio {
	// 1:1 is the centred square of a 4:3 frame.
	RATIO_16_9(16f / 9), RATIO_4_3(4f / 3), RATIO_1_1(4f / 3);

	final float frameAspect;

	AspectRatio(float frameAspect) {
		this.frameAspect = frameAspect;
	}

	public static String[] names() {
		String[] names = new String[values().length];
		for (int i = 0; i < names.length; i++) {
			names[i] = values()[i].name();
		}
		return names;
	}

	public static AspectRatio fromName(String name) {
		// valueOf throws IllegalArgumentException for an unknown name.
		return valueOf(name);
	}
}
