package com.ixdanix.spilsdk.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Receives the push messages of the push service. A message holds the notification as JSON in its "notification"
 * extra; one marked "hidden" is only tracked, any other is handed on for showing.
 */
public class GCMMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			// If the extra is missing, the JSON parse throws. That failure, like any other, is
			// only printed, and the message is dropped.
			JSONObject data = new JSONObject(intent.getStringExtra("notification"));
			// optBoolean gives false when the key is missing, so a message is shown unless it is
			// marked hidden.
			if (data.optBoolean("hidden")) {
				NotificationManager.processNotificationForHidden(context, data);
			} else {
				NotificationManager.processNotificationForShowing(context, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
