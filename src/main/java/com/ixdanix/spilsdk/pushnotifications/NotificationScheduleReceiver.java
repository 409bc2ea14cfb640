package com.ixdanix.spilsdk.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm set by NotificationManager.scheduleLocalNotification and shows its notification, with the
 * request code as the notification id so cancelLocalNotification can remove it.
 */
public class NotificationScheduleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// A missing request code gives 0. Notifications that share an id replace each other on the
		// device.
		NotificationManager.showLocalNotification(context, intent.getStringExtra("notificationTitle"),
			intent.getStringExtra("notificationMessage"), intent.getStringExtra("notificationId"),
			intent.getIntExtra("notificationRequestCode", 0));
	}
}
