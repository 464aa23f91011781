package com.velvitra.ad.core;

import com.velvitra.app.VelviTraApp;

/**
 * Stand-in for the ad service's SDK, which is not rebuilt here: it makes plain AdViews.
 */
public class AdManager {
	private static final AdManager INSTANCE = new AdManager();

	public static AdManager getInstance() {
		return INSTANCE;
	}

	public AdView createAd(int placementId) {
		return new AdView(VelviTraApp.getContext(), placementId);
	}
}
