package com.sydalio.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device fields sent with screenshots, the views on screen and request signing.
 */
final class DeviceUtils {
	static String localeTag;
	static String languageCode;
	/**
	 * Read when the class loads. The other fields stay null or 0 until init runs.
	 */
	static String deviceModel = Build.MODEL;
	static String osName = "Android";
	static String osVersion = Build.VERSION.RELEASE;
	static String appVersion;
	static int screenWidth;
	static int screenHeight;

	/**
	 * Reads the device's language, e.g. localeTag "de-DE" and languageCode "de", the screen size
	 * and the app's version name.
	 */
	static void init(Context context) {
		Locale locale = Locale.getDefault();
		localeTag = locale.toLanguageTag();
		languageCode = locale.getLanguage();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// appVersion then stays null, and the screenshot upload leaves bundleVersion out.
			SydalioLogger.error("Error 177 - Could not read app version. %s", e.getLocalizedMessage());
		}
	}

	/**
	 * The current activity's views that are set visible, its decor view first. Children of a
	 * hidden view are left out with it.
	 */
	static List<View> getVisibleViews() {
		List<View> views = new ArrayList<View>();
		// Needs the controller's instance and the activity that a resume sets.
		addVisibleViews(OverlayController.getInstance().activity.getWindow().getDecorView(), views);
		return views;
	}

	private static void addVisibleViews(View view, List<View> views) {
		// GONE and INVISIBLE both end the walk here, so no child of such a view is listed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		views.add(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				addVisibleViews(group.getChildAt(i), views);
			}
		}
	}

	/**
	 * The HMAC-SHA256 of the text with the secret as key, in lower case hex.
	 */
	static String hmacSha256(String text, String secret) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
				// Two lower case digits per byte, e.g. byte -1 gives "ff", so a signature is 64
				// characters. Locale.US keeps the digits ASCII.
				hex.append(String.format(Locale.US, "%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			SydalioLogger.error("Error 178 - Could not sign request. %s", e.getLocalizedMessage(), e);
			// On failure the request is sent with an empty hmac.
			return "";
		}
	}
}
