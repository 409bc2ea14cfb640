/*
 * Covers the SDK's core event flow through the activity. It checks the requests and session events
 * a launch sends, heartbeats driven by the main looper's clock, the session stop, the
 * recent-events list kept across starts and the default data added to tracked events. It also
 * covers the wait for the storage permission answer, environment selection, persisting and queued
 * resending of failed sends, the log and dangerous permission requests. Time is advanced on
 * Robolectric's main looper, and what the backend received is polled with waitFor.
 */
package com.ixdanix.spilsdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.ixdanix.server.BackendServer;
import com.ixdanix.spilsdk.activities.SpilUnityActivity;
import com.ixdanix.spilsdk.events.Event;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SpilSdkTest extends SpilTestBase {

	@Test
	public void lifecycleSendsRequestsRunsSessionAndSavesEvents() throws Exception {

		ActivityController<SpilUnityActivity> game = launchGame();
		// A first launch sends these eight once each, including newInstall.
		waitFor("the start's events", () -> received("advertisementInit").size() == 1 && received("requestConfig").size() == 1
			&& received("requestPackages").size() == 1 && received("newInstall").size() == 1 && received("sessionStart").size() == 1
			&& received("requestGameData").size() == 1 && received("requestPlayerData").size() == 1
			&& received("requestGameState").size() == 1);

		// Advancing the main looper's clock by 60 seconds makes one heartbeat due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor("a heartbeat", () -> received("heartBeat").size() == 1);
		waitFor("the recent list", () -> names(SpilSdk.getInstance(context).getRecentSentEvents().list).contains("heartBeat"));

		game.pause();
		waitFor("sessionStop", () -> received("sessionStop").size() == 1);
		game.stop();
		// Stopping the activity leaves it as the SDK's static context.
		assertSame("the stopped game keeps the SDK", game.get(), SpilSdkBase.context);
		// Another 120 seconds give no new heartbeat once pause has ended the session, so the count
		// stays 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals("no heartbeat after the session ended", 1, received("heartBeat").size());

		restart();
		// The recent sent events are read back from storage after the singletons are cleared.
		List<String> restored = names(SpilSdk.getInstance(context).getRecentSentEvents().list);
		assertTrue(restored.toString(), restored.contains("sessionStart") && restored.contains("heartBeat"));

		// A later start, with no permission question answered, sends appStart.
		Robolectric.buildActivity(SpilUnityActivity.class).setup();
		waitFor("a plain start", () -> received("appStart").size() == 1);
	}

	@Test
	public void trackEventSendsCustomAndDefaultData() throws Exception {

		// A fixed Android id lets the test check the androidId sent with the event.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		SpilUnityActivity game = launchGame().get();
		game.setPluginInformation("unityPlugin", "2.1");
		game.trackEvent("levelComplete", "{\"level\":3}");
		waitFor("levelComplete", () -> received("levelComplete").size() == 1);

		JsonObject event = received("levelComplete").get(0);
		assertEquals(3, event.getAsJsonObject("customData").get("level").getAsInt());
		JsonObject data = event.getAsJsonObject("data");
		assertEquals(game.getSpilUserId(), data.get("uid").getAsString());
		assertEquals("unityPlugin", data.get("pluginName").getAsString());
		assertEquals("2.1", data.get("pluginVersion").getAsString());
		assertEquals(context.getPackageName(), data.get("packageName").getAsString());
		for (String key : new String[]{"locale", "appVersion", "apiVersion", "os", "osVersion", "deviceModel", "timezoneOffset",
			"tto", "sessionId", "sessionDuration"}) {
			assertTrue(key, data.has(key));
		}
		assertEquals("the Android id stands in for the advertising id", "a1b2c3d4e5f60718", data.get("androidId").getAsString());
		assertFalse(data.has("googleAdvertisingId"));

		// Four edge cases: an invalid name is dropped and logged, a null or "null" parameter
		// string sends empty customData, and malformed JSON sends nothing.
		game.trackEvent("bad name!", "{}");
		game.trackEvent("noParameters", null);
		game.trackEvent("nullParameters", "null");
		game.trackEvent("malformed", "{level");
		// Only the two events that are sent are awaited; the other two are then checked to be
		// absent.
		waitFor("the empty parameter events", () -> received("noParameters").size() == 1 && received("nullParameters").size() == 1);
		assertEquals(0, received("noParameters").get(0).getAsJsonObject("customData").size());
		assertEquals(0, received("nullParameters").get(0).getAsJsonObject("customData").size());
		assertTrue(received("bad name!").isEmpty());
		assertTrue(received("malformed").isEmpty());
		assertTrue(game.getLog().contains("Event name is invalid!"));
	}

	@Test
	public void eventsWaitForThePermissionAnswer() throws Exception {

		SpilUnityActivity game = Robolectric.buildActivity(SpilUnityActivity.class).setup().get();
		game.trackEvent("beforeAnswer", null);
		// The sleep and the looper idle give any pending send time to happen, so an empty event
		// list shows the events are held.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(backend.events.toString(), backend.events.isEmpty());
		assertNull(game.getSpilUserId());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);

		// Even a denied answer releases the held events and creates the Spil user id.
		answerPermission(game, PackageManager.PERMISSION_DENIED);
		waitFor("the waiting events", () -> received("beforeAnswer").size() == 1 && received("sessionStart").size() == 1);
		String uid = game.getSpilUserId();
		assertNotNull(uid);
		assertEquals(uid, received("beforeAnswer").get(0).getAsJsonObject("data").get("uid").getAsString());

		restart();
		// After restart the id is read from storage, before any permission answer.
		assertEquals("the id is kept", uid, Robolectric.buildActivity(SpilUnityActivity.class).setup().get().getSpilUserId());
	}

	@Test
	public void environmentIsStoredAndSelectsTheBackend() throws Exception {

		BackendServer staging = new BackendServer(0, new File("stubs/data/backend"));
		try {
			setBackend(SpilEnvironment.STAGING, staging.getUrl());
			SpilUnityActivity game = launchGame().get();
			// The staging choice is stored, and the next start after restart uses the staging
			// backend.
			game.setStagingEnvironment();

			restart();
			game = launchGame().get();
			assertEquals(SpilEnvironment.STAGING, SpilSdk.getInstance(game).getEnvironment());
			game.trackEvent("onStaging", null);
			waitFor("the staging event", () -> staging.events.stream().anyMatch(e -> e.get("name").getAsString().equals("onStaging")));
			// The staging event did not reach the production backend.
			assertTrue(received("onStaging").isEmpty());

			// Switching back takes effect at once, without a restart.
			game.setProductionEnvironment();
			game.trackEvent("onProduction", null);
			waitFor("the production event", () -> received("onProduction").size() == 1);
		} finally {
			staging.stop();
		}
	}

	@Test
	public void failedSendIsPersistedAndSentQueuedAfterTheNextSuccess() throws Exception {

		ActivityController<SpilUnityActivity> game = launchGame();
		waitFor("the start's events", () -> received("sessionStart").size() == 1);
		BackendServer down = new BackendServer(0, new File("stubs/data/backend"));
		setBackend(SpilEnvironment.PRODUCTION, down.getUrl());
		// After stop the URL refuses connections, so the next send fails and is persisted.
		down.stop();

		game.get().trackEvent("whileOffline", null);
		waitFor("the persisted event", () -> names(SpilSdk.getInstance(context).getPersistenceEventDataList()).contains("whileOffline"));
		game.pause();

		restart();
		setBackend(SpilEnvironment.PRODUCTION, backend.getUrl());
		// The persisted list is rebuilt from storage after restart, before the next launch.
		assertTrue(names(SpilSdk.getInstance(context).getPersistenceEventDataList()).contains("whileOffline"));
		game = launchGame();
		waitFor("the queued event", () -> received("whileOffline").size() == 1);
		waitFor("the second start", () -> received("sessionStart").size() == 2);
		// The resent event is marked queued; the new start's own sessionStart is not.
		assertTrue(received("whileOffline").get(0).get("queued").getAsBoolean());
		assertFalse(received("sessionStart").get(1).get("queued").getAsBoolean());
	}

	@Test
	public void logAndDangerousPermission() throws Exception {

		SpilUnityActivity game = launchGame().get();
		assertTrue(game.getLog().contains("Called SpilUnityActivity.onCreate"));
		game.clearLog();
		assertFalse(game.getLog().contains("Called SpilUnityActivity.onCreate"));

		game.requestDangerousPermission(Manifest.permission.ACCESS_FINE_LOCATION, "needed for nearby players");
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
		answerPermission(game, PackageManager.PERMISSION_GRANTED);
		// Index 1 is the second PermissionResponse; the first comes earlier, during the launch.
		String response = unity("PermissionResponse").get(1);
		assertTrue(response, response.contains("ACCESS_FINE_LOCATION") && response.contains("\"granted\":true")
			&& response.contains("needed for nearby players"));
	}

	private static List<String> names(List<Event> events) {

		List<String> names = new ArrayList<>();
		for (Event event : events) {
			names.add(event.getName());
		}
		return names;
	}
}
