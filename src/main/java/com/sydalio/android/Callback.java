package com.sydalio.android;

/**
 * Receives the result of a request that runs in the background.
 */
interface Callback<T> {
	/**
	 * Called once per request on the background thread that ran it. On failure it gets null or
	 * false.
	 */
	void onResult(T result);
}
