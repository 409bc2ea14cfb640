package com.ixdanix.spilsdk.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delete intent of a shown notification and tracks that the user dismissed it.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// If the delete intent lacks the extra, null is passed as the notification id.
		NotificationManager.sendNotificationEvent(context, intent.getStringExtra("uniqueNotificationID"),
			"notificationDismissed", false);
	}
}
