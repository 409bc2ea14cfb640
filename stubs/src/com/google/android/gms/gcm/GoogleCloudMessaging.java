package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Google Cloud Messaging push service (push delivery is not rebuilt). register gives this device a
 * new registration id for a sender; deliver is what the service does when a message for this device arrives: it
 * broadcasts com.google.android.c2dm.intent.RECEIVE to the app with the message's data as extras.
 */
public class GoogleCloudMessaging {

	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String senderId) {
		// Made locally; real GCM fetches ids from Google's servers.
		return senderId + ":" + UUID.randomUUID();
	}

	public void deliver(Bundle data) {
		context.sendBroadcast(new Intent(RECEIVE).setPackage(context.getPackageName()).putExtras(data));
	}
}
