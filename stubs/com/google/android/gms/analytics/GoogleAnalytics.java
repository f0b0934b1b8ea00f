/*
 * Stand-in for Google Analytics (play-services-analytics): hands out trackers that keep their hits
 * in memory and send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/**
	 * The tracker configuration resource is not read: nothing is sent anywhere.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
