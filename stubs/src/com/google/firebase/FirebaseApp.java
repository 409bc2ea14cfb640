package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Firebase (an outside service that is not rebuilt): it keeps the app that was initialised and logs it
 * under the tag "FirebaseApp".
 */
public class FirebaseApp {

	private static FirebaseApp instance;

	private final FirebaseOptions options;

	private FirebaseApp(FirebaseOptions options) {
		this.options = options;
	}

	public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		// Replaces earlier app; real Firebase throws.
		instance = new FirebaseApp(options);
		Log.i("FirebaseApp", "Initialized app " + options.getApplicationId());
		return instance;
	}
}
