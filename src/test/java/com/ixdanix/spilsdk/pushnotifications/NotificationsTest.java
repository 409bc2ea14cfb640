/*
 * Robolectric tests of local and push notifications, device registration and token claims, checked
 * through the shadowed alarm and notification managers, the activities the app starts, the events
 * sent to the backend (received) and the messages for Unity (unity). Pushes go through push, which
 * wraps a JSON string in a Bundle under the key notification, hands it to the messaging instance
 * and runs the main looper. Several tests stop the activity before a push and restart it
 * afterwards, because rewards and store links are expected to reach the game only once it is back
 * in front.
 */
package com.ixdanix.spilsdk.pushnotifications;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.SpilTestBase;
import com.ixdanix.spilsdk.activities.SpilUnityActivity;
import com.ixdanix.spilsdk.web.WebViewActivity;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.support.SupportActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends SpilTestBase {

	@Test
	public void scheduledNotificationIsShownWhenItsAlarmFires() throws Exception {

		SpilUnityActivity game = launchGame().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications = notifications();
		// One hour ahead (3,600,000 ms), so the alarm never falls due on its own during the test
		// and fires only through fireAlarm.
		Date later = new Date(System.currentTimeMillis() + 3600000);
		game.enableNotifications();
		SpilSdk.getInstance(game).scheduleLocalNotification(later, "Your lives are full", "Lives", 7);
		SpilSdk.getInstance(game).scheduleLocalNotification(later, "Cancelled", "Cancelled", 8);
		// Cancelling id 8 right after scheduling it removes its alarm, which leaves just the alarm
		// for id 7.
		SpilSdk.getInstance(game).cancelLocalNotification(8);
		assertEquals(1, alarms.getScheduledAlarms().size());

		// Firing the alarm by hand and then idling the main looper runs the code that posts the
		// notification under the id given when it was scheduled, 7.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = notifications.getNotification(7);
		assertEquals("Lives", shadowOf(shown).getContentTitle());
		assertEquals("Your lives are full", shadowOf(shown).getContentText());
		// Sending the delete intent acts as the user swiping the notification away, which is then
		// tracked as notificationDismissed.
		shown.deleteIntent.send();
		// Two notificationCreated events are awaited against one dismissal; the id comparison ties
		// the dismissal to the first created one.
		waitFor("created and dismissed", () -> received("notificationCreated").size() == 2 && received("notificationDismissed").size() == 1);
		assertEquals(id(received("notificationCreated").get(0)), id(received("notificationDismissed").get(0)));

		SpilSdk.getInstance(game).showLocalNotification("Now", "Shown at once", 11);
		// Disabling leaves the already shown notification 11 in place, but the alarm for id 9 then
		// fires without posting anything.
		game.disableNotification();
		SpilSdk.getInstance(game).scheduleLocalNotification(later, "Disabled", "Disabled", 9);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notifications.getNotification(9));
		assertEquals("Now", shadowOf(notifications.getNotification(11)).getContentTitle());
	}

	@Test
	public void pushRewardReachesUnityWhenTheGameComesBack() throws Exception {

		ActivityController<SpilUnityActivity> game = launchGame();
		game.get().enableNotifications();
		// Pausing and stopping puts the game in the background before the push arrives.
		game.pause().stop();
		// The payload uses single quotes and bare keys, which the SDK's parsing accepts here;
		// action reward with notificationData is what later becomes a NotificationReward.
		push("{title:'Gift',message:'Come back',uniqueNotificationID:'n1',action:'reward',notificationData:{coins:50}}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notifications().size());
		assertEquals("Gift", shadowOf(notifications().getAllNotifications().get(0)).getContentTitle());
		// In the background the payload is kept in storage under notificationDataList, and nothing
		// is sent to Unity yet.
		assertTrue(SpilSdk.getInstance(context).getStorageUtil().getString("notificationDataList", "").contains("n1"));
		assertTrue(unity("NotificationReward").isEmpty());

		// Coming back delivers the stored reward, reports the open with didLaunchApp true and
		// clears the shown notification.
		game.restart().resume();
		waitFor("notificationOpened", () -> received("notificationOpened").size() == 1);
		assertEquals("[{\"coins\":50}]", unity("NotificationReward").toString());
		assertTrue(received("notificationOpened").get(0).getAsJsonObject("customData").get("didLaunchApp").getAsBoolean());
		assertEquals(0, notifications().size());

		// The hidden push shows nothing and is only tracked as received; n2 arrives while the game
		// is in front, so it opens at once with didLaunchApp false and its reward is appended
		// after the first.
		push("{uniqueNotificationID:'h1',hidden:true}");
		push("{uniqueNotificationID:'n2',action:'reward',notificationData:{coins:20}}");
		waitFor("n2 opened", () -> received("notificationOpened").stream().anyMatch(e -> id(e).equals("n2")));
		assertEquals("[{\"coins\":50}, {\"coins\":20}]", unity("NotificationReward").toString());
		// Index 1, because n1 from the background push is the first notificationReceived event.
		assertEquals("only tracked as received", "h1", id(received("notificationReceived").get(1)));
		assertEquals(2, received("notificationOpened").size());
		assertFalse(received("notificationOpened").get(1).getAsJsonObject("customData").get("didLaunchApp").getAsBoolean());
		assertEquals(0, notifications().size());
	}

	@Test
	public void crossPromotionPushOpensTheStoreWhenTheGameComesBack() throws Exception {

		ActivityController<SpilUnityActivity> game = launchGame();
		game.get().enableNotifications();
		game.pause().stop();
		push("{title:'New game',message:'Try it',uniqueNotificationID:'c1',action:'crosspromotion',destination:'com.example.other'}");
		assertEquals("New game", shadowOf(notifications().getAllNotifications().get(0)).getContentTitle());

		// Clears the activities started so far, so the next started activity read below is the
		// store link.
		shadowOf((Application) context).clearNextStartedActivities();
		game.restart().resume();
		waitFor("notificationOpened", () -> received("notificationOpened").size() == 1);
		// The destination package becomes a market details link, which is started when the game
		// comes back.
		assertEquals("market://details?id=com.example.other", shadowOf((Application) context).getNextStartedActivity().getDataString());
	}

	@Test
	public void gameWorksThroughItsActivityAgainAfterAPushInTheBackground() throws Exception {

		ActivityController<SpilUnityActivity> game = launchGame();
		// This game never enables notifications, yet the push is still received; the rest checks
		// that each screen request still opens its activity after that background push.
		game.pause().stop();
		push("{title:'Gift',message:'Open me',uniqueNotificationID:'n7'}");
		waitFor("notificationReceived", () -> received("notificationReceived").size() == 1);
		game.restart().resume();
		// Robolectric keeps the permission question as a started screen
		shadowOf((Application) context).clearNextStartedActivities();

		// Each assertOpened takes the started activity off the queue, so every check sees only the
		// activity opened by the call just before it.
		game.get().requestSplashScreen();
		assertOpened(WebViewActivity.class);
		game.get().requestDailyBonus();
		assertOpened(WebViewActivity.class);
		game.get().showContactZendeskCenter();
		assertOpened(ContactZendeskActivity.class);
		game.get().showZendeskHelpCenter();
		assertOpened(SupportActivity.class);
		game.get().showZendeskWebViewHelpCenter("de");
		assertOpened(WebViewActivity.class);

		// The request is answered as granted; index 1 reads the second PermissionResponse, the
		// first belonging to the permission question asked earlier.
		game.get().requestDangerousPermission(Manifest.permission.RECORD_AUDIO, "mic");
		answerPermission(game.get(), PackageManager.PERMISSION_GRANTED);
		String response = unity("PermissionResponse").get(1);
		assertTrue(response, response.contains("RECORD_AUDIO") && response.contains("\"granted\":true"));
	}

	@Test
	public void registeredIdIsSentWithLaterEvents() throws Exception {

		SpilUnityActivity game = launchGame().get();
		// Whatever id the SDK stores under spilGCMID after registering must be sent both in
		// registerDevice and in the later levelStart event.
		game.registerDevice("123456789");
		String id = SpilSdk.getInstance(game).getStorageUtil().getString("spilGCMID", null);
		game.trackEvent("levelStart", null);
		waitFor("the events", () -> received("registerDevice").size() == 1 && received("levelStart").size() == 1);
		assertEquals(id, received("registerDevice").get(0).getAsJsonObject("data").get("gcmId").getAsString());
		assertEquals(id, received("levelStart").get(0).getAsJsonObject("data").get("gcmId").getAsString());
	}

	@Test
	public void claimedTokenBringsTheRewardToUnity() throws Exception {

		// The token goes out in the claimToken event's customData, and the reply's reward reaches
		// Unity with amount 250.
		launchGame().get().claimToken("GIFT-2024", "promoCode");
		waitFor("the reward", () -> unity("TokenReward").size() == 1);
		assertEquals("GIFT-2024", received("claimToken").get(0).getAsJsonObject("customData").get("token").getAsString());
		assertTrue(unity("TokenReward").get(0), unity("TokenReward").get(0).contains("\"amount\":250"));
	}

	private void assertOpened(Class<?> screen) throws Exception {

		ShadowApplication started = shadowOf((Application) context);
		// Waits for any started activity, then takes it with getNextStartedActivity, which removes
		// it before the next check.
		waitFor(screen.getSimpleName(), () -> started.peekNextStartedActivity() != null);
		assertEquals(screen.getName(), started.getNextStartedActivity().getComponent().getClassName());
	}

	private ShadowNotificationManager notifications() {

		return shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void push(String notification) {

		Bundle data = new Bundle();
		data.putString("notification", notification);
		GoogleCloudMessaging.getInstance(context).deliver(data);
		// Idling runs the main-thread work that the delivery queued, so callers can assert as soon
		// as push returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String id(JsonObject event) {

		// Events spell the field uniqueNotificationId, with a lowercase d, while the pushes use
		// uniqueNotificationID.
		return event.getAsJsonObject("customData").get("uniqueNotificationId").getAsString();
	}
}
