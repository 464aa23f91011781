package com.velvitra.ad.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for an ad of the ad service: a plain view that says "Ad". load() reports onAdLoaded on
 * the main thread; a click on it reports onAdClicked.
 */
public class AdView extends TextView {
	private final int placementId;
	private AdListener listener;

	public AdView(Context context, int placementId) {
		super(context);
		this.placementId = placementId;
		setText("Ad");
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAdClicked(AdView.this);
				}
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdLoaded(AdView.this);
				}
			}
		});
	}

	public void destroy() {
		listener = null;
	}

	public String getInfo() {
		return "placement " + placementId;
	}
}
