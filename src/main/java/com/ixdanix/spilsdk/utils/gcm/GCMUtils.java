package com.ixdanix.spilsdk.utils.gcm;

import android.content.Context;

import com.ixdanix.spilsdk.utils.storage.StorageUtil;

/**
 * Push service helpers.
 */
public class GCMUtils {

	/**
	 * @return The push registration id that registerDevice stored, or null before the device is registered.
	 */
	public static String getGCMID(Context context) {

		// The null default is what callers get until an id has been stored under "spilGCMID".
		return StorageUtil.getInstance(context).getString("spilGCMID", null);
	}
}
