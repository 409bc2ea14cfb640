package com.sydalio.android;

/**
 * Told when an update from the server has finished; success is false when the server could not
 * be reached, refused the request or sent a reply that could not be read.
 */
public interface SydalioCallback {
	/**
	 * Runs on a background thread, so views must be touched by posting to the main thread.
	 */
	void onLocalizeFinished(boolean success);
}
