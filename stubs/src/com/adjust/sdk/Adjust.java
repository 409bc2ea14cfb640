package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Adjust attribution SDK (an outside service that is not rebuilt). It keeps the app it tracks and
 * whether that app is in the foreground, as Adjust hears of it, and logs both under the tag "Adjust".
 */
public class Adjust {

	private static final String TAG = "Adjust";

	private static String appToken;
	private static boolean resumed;

	public static void onCreate(Context context, String token) {
		appToken = token;
		Log.i(TAG, "Tracking app " + appToken);
	}

	public static void onResume() {
		resumed = true;
		Log.i(TAG, "Session resumed");
	}

	public static void onPause() {
		resumed = false;
		Log.i(TAG, "Session paused");
	}
}
