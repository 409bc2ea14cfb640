package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics (an outside service that is not rebuilt): it hands out trackers for a property id and
 * logs each under the tag "GAv4".
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		if (trackingId == null || trackingId.isEmpty()) {
			throw new IllegalArgumentException("A tracker needs a property id");
		}
		Log.i("GAv4", "Tracker for " + trackingId);
		return new Tracker(trackingId);
	}
}
