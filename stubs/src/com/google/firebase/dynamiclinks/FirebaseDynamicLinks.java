package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Firebase Dynamic Links (an outside service that is not rebuilt): the link that opened the app is the
 * data of the intent that started its activity.
 */
public class FirebaseDynamicLinks {

	/**
	 * @return The deep link that the intent carries, or null when it carries none.
	 */
	public static Uri getDynamicLink(Intent intent) {
		return intent.getData();
	}
}
