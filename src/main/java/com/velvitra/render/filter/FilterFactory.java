/*
 * Builds a Filter by finding a name's position in the filter_name string array and choosing a
 * colour matrix for that position.
 */
package com.velvitra.render.filter;

import android.content.Context;
import android.graphics.ColorMatrix;

import com.camera.black.cat.sticker.R;

import java.util.Arrays;

public class FilterFactory {
	public static Filter create(Context context, String name) {
		int index = Arrays.asList(context.getResources().getStringArray(R.array.filter_name))
				.indexOf(name);
		ColorMatrix matrix = new ColorMatrix();
		// Position 1 drops all colour, 2 and 3 scale red and blue in opposite directions, and any
		// other position keeps the identity matrix.
		if (index == 1) {
			matrix.setSaturation(0);
		} else if (index == 2) {
			matrix.setScale(1.2f, 1f, 0.8f, 1f);
		} else if (index == 3) {
			matrix.setScale(0.8f, 1f, 1.2f, 1f);
		}
		// An unknown name, such as the empty one the camera view starts with, gives -1 from
		// indexOf, which is clamped here to 0.
		return new Filter(Math.max(index, 0), matrix);
	}
}
