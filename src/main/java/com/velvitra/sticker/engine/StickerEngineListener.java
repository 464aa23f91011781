/*
 * Told when a newly read sticker config switches the align method, true meaning "sdm".
 */
package com.velvitra.sticker.engine;

public interface StickerEngineListener {
	void onAlignModeChanged(boolean shouldUseSdm);
}
