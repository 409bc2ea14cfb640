package com.google.android.gms.analytics;

/**
 * Stand-in for a Google Analytics tracker: it keeps its property id and what it was asked to report.
 */
public class Tracker {

	private final String trackingId;
	private boolean exceptionReporting;
	private boolean autoActivityTracking;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableExceptionReporting(boolean enabled) {
		exceptionReporting = enabled;
	}

	public void enableAutoActivityTracking(boolean enabled) {
		autoActivityTracking = enabled;
	}
}
