package com.ixdanix.spilsdk.utils.session;

import android.content.Context;

import com.ixdanix.spilsdk.utils.storage.StorageUtil;

import java.util.UUID;

/**
 * Keeps the play session: its id, how long it runs and the total time the game has been open over all sessions.
 * Times are in seconds.
 */
public class SessionUtil {

	/**
	 * Start time in milliseconds. 0 means no session runs, and every method here relies on that.
	 */
	private static long sessionStart = 0;

	/**
	 * Starts a session with a new id. A start reported while a session runs leaves that session going.
	 */
	public static void startSession(Context context) {

		if (sessionStart == 0) {
			sessionStart = System.currentTimeMillis();
			// A new id for each session. It stays stored after the stop, so getSessionId returns
			// the last id.
			StorageUtil.getInstance(context).putString("spilSessionId", UUID.randomUUID().toString());
		}
	}

	/**
	 * Ends the session and adds its time to the total time open.
	 */
	public static void stopSession(Context context) {

		if (sessionStart != 0) {
			StorageUtil storageUtil = StorageUtil.getInstance(context);
			// Read before sessionStart is cleared, because getSessionTime returns 0 afterwards.
			storageUtil.putLong("spilTotalTimeOpen", storageUtil.getLong("spilTotalTimeOpen", 0) + getSessionTime());
			sessionStart = 0;
		}
	}

	public static String getSessionId(Context context) {

		return StorageUtil.getInstance(context).getString("spilSessionId", null);
	}

	public static long getSessionTime() {

		// Whole seconds, rounded down. For example, 90500 ms gives 90.
		return sessionStart == 0 ? 0 : (System.currentTimeMillis() - sessionStart) / 1000;
	}

	public static long getTotalTimeOpen(Context context) {

		return StorageUtil.getInstance(context).getLong("spilTotalTimeOpen", 0) + getSessionTime();
	}
}
