package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the Android support multidex library. On API 21 and later the platform itself loads every dex file
 * of the app, so there is nothing to install.
 */
public final class MultiDex {

	/**
	 * The body is empty on every API level. The library loads secondary dex files below API 21.
	 */
	public static void install(Context context) {
	}
}
