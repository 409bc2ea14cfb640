package com.ixdanix.spilsdk.utils.device;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.storage.StorageUtil;

/**
 * Device and app information.
 */
public class DeviceUtil {

	/**
	 * Tracks how the app starts compared with the app version stored at the last start: "newInstall" when there is
	 * none, "newUpdate" when it differs, "appStart" otherwise.
	 */
	public static void reportAppStatus(Context context) {

		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Without a version name there is nothing to compare, so no status is tracked and the
			// stored version is left as it was.
			e.printStackTrace();
			return;
		}

		StorageUtil storageUtil = StorageUtil.getInstance(context);
		String storedVersion = storageUtil.getString("spilAppVersion", null);

		Event event = new Event();
		if (storedVersion == null) {
			event.setName("newInstall");
		} else if (!storedVersion.equals(version)) {
			event.setName("newUpdate");
			event.addCustomData("previousVersion", storedVersion);
		} else {
			event.setName("appStart");
		}
		// Stored before tracking, so the next start compares against this version whatever
		// trackEvent does.
		storageUtil.putString("spilAppVersion", version);

		SpilSdk.getInstance(context).trackEvent(event, null);
	}
}
