/*
 * Pairs a filter's position in the filter name list with the colour matrix applied to each pixel.
 */
package com.velvitra.render.filter;

import android.graphics.ColorMatrix;

public class Filter {
	public final int index;
	public final ColorMatrix matrix;

	Filter(int index, ColorMatrix matrix) {
		this.index = index;
		this.matrix = matrix;
	}
}
