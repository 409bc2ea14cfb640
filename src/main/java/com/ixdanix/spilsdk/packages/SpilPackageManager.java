package com.ixdanix.spilsdk.packages;

import android.content.Context;

import com.ixdanix.spilsdk.utils.storage.StorageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The packages that the game sells and their promotions, as the backend's reply to requestPackages gives them: a list
 * "packages" and a list "promotions", each entry naming its package by "packageId". The reply is stored.
 */
public class SpilPackageManager {

	public static void processPackages(Context context, JSONObject receivedPackages) {

		// The whole reply is kept as one string, so a new reply replaces every package and
		// promotion. Each read parses the string again.
		StorageUtil.getInstance(context).putString("spilPackages", receivedPackages.toString());
	}

	/**
	 * @return The packages as a JSON list, or null before the backend sent them.
	 */
	public static String getAllPackages(Context context) {

		JSONArray packages = getList(context, "packages");
		return packages != null ? packages.toString() : null;
	}

	public static String getPackage(Context context, String packageId) {

		// Null when no package has that id or nothing is stored. If several entries share the id,
		// the first one wins.
		return find(getList(context, "packages"), packageId);
	}

	/**
	 * @return The promotion of that package as JSON, or null when it has none.
	 */
	public static String getPromotion(Context context, String packageId) {

		return find(getList(context, "promotions"), packageId);
	}

	private static JSONArray getList(Context context, String name) {

		String stored = StorageUtil.getInstance(context).getString("spilPackages", null);
		try {
			// A stored reply that lacks the named list gives null, the same as when no reply is
			// stored.
			return stored != null ? new JSONObject(stored).optJSONArray(name) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	private static String find(JSONArray list, String packageId) {

		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject entry = list.optJSONObject(i);
			// A null packageId matches no entry.
			if (entry != null && entry.optString("packageId").equals(packageId)) {
				return entry.toString();
			}
		}
		return null;
	}
}
