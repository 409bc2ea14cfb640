package com.ixdanix.spilsdk.utils.logging;

import android.util.Log;

import com.ixdanix.spilsdk.utils.other.LimitedSizeQueue;

/**
 * Logging for the SDK. Every line goes to the in-memory log that getLog returns; verbose and debug lines reach the
 * Android log only when debug mode is on, info and error lines always.
 */
public class LoggingUtil {

	private static final String TAG = "SpilSDK";

	private static boolean debugModeEnabled = false;
	/**
	 * Holds the newest 500 lines. Each add past that drops the oldest line.
	 */
	private static LimitedSizeQueue<String> log = new LimitedSizeQueue<>(500);

	public static void setDebugModeEnabled(boolean enabled) {

		debugModeEnabled = enabled;
	}

	public static void v(String message) {

		addToLog("V", message);
		if (debugModeEnabled) {
			Log.v(TAG, message);
		}
	}

	public static void d(String message) {

		addToLog("D", message);
		if (debugModeEnabled) {
			Log.d(TAG, message);
		}
	}

	public static void i(String message) {

		addToLog("I", message);
		Log.i(TAG, message);
	}

	public static void e(String message) {

		addToLog("E", message);
		Log.e(TAG, message);
	}

	public static String getLog() {

		StringBuilder builder = new StringBuilder();
		// Locked on the queue so that reading its list does not overlap an add or a clear from
		// another thread.
		synchronized (log) {
			for (String line : log.list) {
				builder.append(line).append("\n");
			}
		}
		return builder.toString();
	}

	public static void clearLog() {

		synchronized (log) {
			log.list.clear();
		}
	}

	private static void addToLog(String level, String message) {

		synchronized (log) {
			// A line reads like "E/SpilSDK: message".
			log.add(level + "/" + TAG + ": " + message);
		}
	}
}
