package com.ixdanix.spilsdk.utils.userid;

import android.content.Context;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.config.spil.SpilConfigManager;
import com.ixdanix.spilsdk.utils.storage.StorageUtil;

import java.util.UUID;

/**
 * The shared user id that identifies this player on every event.
 */
public class UserIDGenerator {

	/**
	 * The id is shared through storage, so there is none until the storage permission question has been answered,
	 * in this run or an earlier one. Then it is created once and kept.
	 *
	 * @return The shared user id, or null while the permission question is open.
	 */
	public static String getSharedUID(Context context) {

		// Either this run's permission flag or the stored config answer is enough to let the id
		// through.
		if (!SpilSdk.writeExternalPermissionAsked && !SpilConfigManager.getInstance(context).isCheckedForFilePermission()) {
			return null;
		}

		String uid = StorageUtil.getInstance(context).getString("spilSharedUID", null);
		// Made on the first read after the permission question and then stored, so later calls
		// return the same id.
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			StorageUtil.getInstance(context).putString("spilSharedUID", uid);
		}
		return uid;
	}

	/**
	 * Sets the given id as the shared user id, or a newly made one when none is given.
	 */
	public static void manualUUIDGeneration(Context context, String newUUID) {

		// Overwrites any stored id and skips the permission check that getSharedUID makes.
		StorageUtil.getInstance(context).putString("spilSharedUID", newUUID != null ? newUUID : UUID.randomUUID().toString());
	}
}
