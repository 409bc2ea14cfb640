/*
 * Posts one event as JSON to the backend when the given Trigger runs the job, and keeps the event
 * for a later try when posting fails. A send that succeeds records the event as recently sent and
 * re-queues all events kept from earlier failures, so kept events go out again only after a send
 * that got through. The reply is parsed as JSON, and one that carries a "name" becomes a
 * ResponseEvent for the listener.
 */
package com.ixdanix.spilsdk.sender;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.github.airk.trigger.Trigger;
import com.ixdanix.spilsdk.SpilEnvironment;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one event to the backend once the device has a network, and hands the backend's reply to the listener on
 * the main thread.
 */
public class DataSenderJob {

	/**
	 * The backend of each environment is the manifest meta-data "com.ixdanix.spilsdk.backend.production" or
	 * "...staging"; without it the environment's own address is used.
	 */
	private static final String PRODUCTION_URL = "https://apptracker.ixdanix.com/v1";
	private static final String STAGING_URL = "https://apptracker-stg.ixdanix.com/v1";

	/**
	 * The URL and body are built here on the caller's thread. With STAGING and no meta-data, an
	 * event named updatePlayerData goes to the staging constant plus /events/updatePlayerData.
	 */
	public void addJob(final Context context, final Event event, Trigger trigger, final EventActionListener listener) {

		final SpilSdk spilSdk = SpilSdk.getInstance(context);
		final String url = getBackendUrl(context, spilSdk.getEnvironment()) + "/events/" + event.getName();
		final String body = spilSdk.getGson().toJson(event);

		trigger.schedule(new Runnable() {

			@Override
			public void run() {

				String reply;
				try {
					reply = send(url, body);
				} catch (IOException e) {
					// The event is kept, and goes again after the next send that succeeds.
					LoggingUtil.e("Sending event " + event.getName() + " failed: " + e.getMessage());
					spilSdk.addToPersistenceEventDataList(event);
					return;
				}

				// This runs only after a 200 reply. The reply is parsed later, so a reply that is
				// not JSON still counts the event as sent.
				spilSdk.addToRecentSentEvents(event);
				resendPersistedEvents(spilSdk);

				try {
					JSONObject replyJson = new JSONObject(reply);
					if (replyJson.has("name") && listener != null) {
						final ResponseEvent responseEvent = new ResponseEvent(replyJson);
						// The listener is posted to the main looper, so it runs on the main thread
						// whichever thread the job ran on.
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {

								listener.onResponse(responseEvent);
							}
						});
					}
				} catch (JSONException e) {
					LoggingUtil.e("Reply to event " + event.getName() + " is no JSON object: " + reply);
				}
			}
		});
	}

	private static void resendPersistedEvents(SpilSdk spilSdk) {

		ArrayList<Event> persisted;
		// Copying and clearing under the SpilSdk monitor makes them one step. The events are
		// re-queued after the lock is released, each with a null listener.
		synchronized (spilSdk) {
			persisted = new ArrayList<>(spilSdk.getPersistenceEventDataList());
			spilSdk.clearPersistenceEventDataList();
		}
		for (Event persistedEvent : persisted) {
			spilSdk.trackEventQueued(persistedEvent, null);
		}
	}

	private static String send(String url, String body) throws IOException {

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			// Connecting and reading each wait up to 15 seconds before an IOException, which
			// addJob treats as a failed send.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");

			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			int responseCode = connection.getResponseCode();
			// Any code other than 200 is thrown as an IOException, so the event is persisted
			// instead of counted as sent.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("backend answered " + responseCode);
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				reply.write(buffer, 0, length);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			// This disconnects on every path, including the ones that throw.
			connection.disconnect();
		}
	}

	private static String getBackendUrl(Context context, SpilEnvironment environment) {

		String url = null;
		try {
			// A failed package lookup is printed and leaves url null, as a missing key does.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null) {
				url = metaData.getString("com.ixdanix.spilsdk.backend." + environment.getName());
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (url == null) {
			// Every environment other than STAGING falls back to the production constant.
			url = environment == SpilEnvironment.STAGING ? STAGING_URL : PRODUCTION_URL;
		}
		return url;
	}
}
