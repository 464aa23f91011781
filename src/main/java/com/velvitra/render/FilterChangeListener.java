/*
 * Callback given the index, in the filter name array, of the filter just chosen by a fling.
 */
package com.velvitra.render;

public interface FilterChangeListener {
	void onFilterChanged(int filterIndex);
}
