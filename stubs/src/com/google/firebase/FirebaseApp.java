package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase (an outside service that is not rebuilt): it keeps the app that was initialised.
 */
public class FirebaseApp {

	private static FirebaseApp instance;

	private final FirebaseOptions options;

	private FirebaseApp(FirebaseOptions options) {
		this.options = options;
	}

	public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		instance = new FirebaseApp(options);
		return instance;
	}
}
