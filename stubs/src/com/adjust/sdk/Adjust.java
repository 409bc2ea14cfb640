package com.adjust.sdk;

/**
 * Stand-in for the Adjust attribution SDK (an outside service that is not rebuilt). It only keeps whether the
 * tracked app is in the foreground, as Adjust hears of it.
 */
public class Adjust {

	private static boolean resumed;

	public static void onResume() {
		resumed = true;
	}

	public static void onPause() {
		resumed = false;
	}
}
