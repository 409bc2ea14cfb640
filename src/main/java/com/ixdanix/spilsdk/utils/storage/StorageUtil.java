/*
 * Wraps the private shared preferences file "SpilSDK" behind one process-wide instance. Getters
 * fall back to the given default when a key is missing. Each put writes one value with apply, so
 * later reads see it at once while the disk write finishes in the background.
 */
package com.ixdanix.spilsdk.utils.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent key-value storage of the SDK, kept in the app's shared preferences.
 */
public class StorageUtil {

	private static StorageUtil instance;

	private SharedPreferences preferences;

	private StorageUtil(Context context) {

		preferences = context.getSharedPreferences("SpilSDK", Context.MODE_PRIVATE);
	}

	public static synchronized StorageUtil getInstance(Context context) {

		// The first caller's context opens the file; contexts passed later are ignored.
		if (instance == null) {
			instance = new StorageUtil(context);
		}
		return instance;
	}

	public String getString(String key, String defaultValue) {

		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {

		preferences.edit().putString(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defaultValue) {

		return preferences.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {

		preferences.edit().putBoolean(key, value).apply();
	}

	public long getLong(String key, long defaultValue) {

		return preferences.getLong(key, defaultValue);
	}

	public void putLong(String key, long value) {

		preferences.edit().putLong(key, value).apply();
	}
}
