package com.velvitra.ad.core;

/**
 * Stand-in for the ad service's listener: what an AdView reports.
 */
public interface AdListener {
	void onAdLoaded(AdView adView);

	void onAdError(AdView adView, AdError adError);

	void onAdClicked(AdView adView);
}
