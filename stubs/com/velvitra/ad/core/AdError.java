package com.velvitra.ad.core;

/**
 * Stand-in for the ad service's error.
 */
public class AdError {
	private final String message;

	public AdError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
