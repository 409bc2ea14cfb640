/*
 * Checks the activity's screens and services. The splash screen and daily bonus pages open in
 * WebViewActivity from the backend's replies, and the help-center screens open as well. An in-app
 * purchase is checked against the billing client, and the test sees which services the Application
 * starts from the stored config. Started screens are caught as intents on the shadow Application,
 * and openedPage builds them with Robolectric and checks the URL the WebView loaded. Service
 * start-up is read from ShadowLog by tag.
 */
package com.ixdanix.spilsdk;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.ixdanix.server.BackendServer;
import com.ixdanix.spilsdk.activities.SpilUnityActivity;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.storage.StorageUtil;
import com.ixdanix.spilsdk.web.WebViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.support.SupportActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebAndServicesTest extends SpilTestBase {

	@Test
	public void splashScreenAndDailyBonusShowTheBackendsPageAndTellUnity() throws Exception {

		SpilUnityActivity game = launchGame().get();
		// Robolectric keeps the permission question as a started screen
		shadowOf((Application) context).clearNextStartedActivities();
		// The page opens only after the backend answers, so openedPage waits for the started
		// intent.
		game.requestSplashScreen();
		WebViewActivity splash = openedPage(backend.getUrl() + "/files/splashscreen.html");
		assertEquals(1, unity("SplashScreenOpen").size());
		// The page's close button, as the page calls it
		((WebViewActivity) shadowOf(webView(splash)).getJavascriptInterface("SpilSDK")).closeWebView();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		assertEquals(1, unity("SplashScreenClosed").size());

		game.requestDailyBonus();
		WebViewActivity bonus = openedPage(backend.getUrl() + "/files/dailybonus.html");
		assertEquals(1, unity("DailyBonusOpen").size());
		// A back press and then closeWebView still give a single DailyBonusClosed.
		bonus.onBackPressed();
		bonus.closeWebView();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bonus.isFinishing());
		assertEquals("closed once", 1, unity("DailyBonusClosed").size());

		// A temporary reply directory whose requestDailyBonus answer has empty data, so the SDK
		// reports DailyBonusNotAvailable and starts no screen.
		Path replies = Files.createTempDirectory("replies");
		Files.write(replies.resolve("requestDailyBonus.json"), "{\"name\":\"dailybonus\",\"data\":{}}".getBytes());
		BackendServer nothingToShow = new BackendServer(0, replies.toFile());
		try {
			setBackend(SpilEnvironment.PRODUCTION, nothingToShow.getUrl());
			game.requestDailyBonus();
			waitFor("no daily bonus", () -> unity("DailyBonusNotAvailable").size() == 1);
			assertNull(shadowOf((Application) context).getNextStartedActivity());
		} finally {
			nothingToShow.stop();
		}
	}

	@Test
	public void helpCenterCallsOpenTheirScreens() throws Exception {

		SpilUnityActivity game = launchGame().get();
		// Robolectric keeps the permission question as a started screen
		shadowOf((Application) context).clearNextStartedActivities();
		// These two open their activities directly, so only the started intent's class is checked;
		// the web help center opens a page.
		game.showContactZendeskCenter();
		assertEquals(ContactZendeskActivity.class.getName(), nextStarted().getComponent().getClassName());
		game.showZendeskHelpCenter();
		assertEquals(SupportActivity.class.getName(), nextStarted().getComponent().getClassName());
		game.showZendeskWebViewHelpCenter("nl");
		openedPage("https://ixdanixgames.zendesk.com/hc/nl").onBackPressed();
		// Closing a help-center page sends neither the splash screen nor the daily bonus closed
		// message.
		assertTrue(unity("SplashScreenClosed").isEmpty() && unity("DailyBonusClosed").isEmpty());
	}

	@Test
	public void iapPurchaseIsTrackedOnlyForAPaidOrder() throws Exception {

		SpilSdk spilSdk = SpilSdk.getInstance(launchGame().get());
		// No purchase is set on BillingClient yet, so this order is not confirmed; it is only
		// logged and not tracked.
		spilSdk.processIAPPurchaseEvent(purchaseEvent(), "GPA.0000-unpaid");
		BillingClient.setPurchase(new Purchase("GPA.1111-paid", "gems_100", "token-1111"));
		spilSdk.processIAPPurchaseEvent(purchaseEvent(), "GPA.1111-paid");

		waitFor("the paid purchase", () -> received("iapPurchased").size() == 1);
		JsonObject customData = received("iapPurchased").get(0).getAsJsonObject("customData");
		assertEquals("GPA.1111-paid", customData.get("orderId").getAsString());
		assertEquals("gems_100", customData.get("skuId").getAsString());
		assertEquals("token-1111", customData.get("token").getAsString());
		// orderId, skuId and token come from the confirmed purchase, while localPrice is kept from
		// the event's own custom data.
		assertEquals("0.99", customData.get("localPrice").getAsString());
		// Only the paid purchase enters the recent IAP list.
		assertEquals(1, SpilSdkBase.getRecentIAPEvents().list.size());
		assertTrue(spilSdk.getLog().contains("does not confirm order GPA.0000-unpaid"));
	}

	@Test
	public void applicationStartsEachServiceFromTheConfig() throws Exception {

		// Robolectric started the Application for this test: a first start, so Adjust waits for the permission answer
		assertTrue(logged("FirebaseApp").contains("1:000000000000:android:0000000000000000"));
		assertTrue(logged("GAv4").contains("UA-00000000-1"));
		assertTrue(logged("Zendesk").contains("https://ixdanixgames.zendesk.com"));
		assertEquals("", logged("Adjust"));

		// A launch intent with link data, so the dynamicLink event can carry its data string as
		// deepLink.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example.com/level/3"));
		ActivityController<SpilUnityActivity> game = Robolectric.buildActivity(SpilUnityActivity.class, link).setup();
		answerPermission(game.get(), PackageManager.PERMISSION_GRANTED);
		assertTrue(logged("Adjust").contains("Tracking app adjust-app-token"));
		game.pause();
		// Pausing and resuming the activity are passed on to Adjust's session.
		assertTrue(logged("Adjust").endsWith("Session paused"));
		game.resume();
		assertTrue(logged("Adjust").endsWith("Session resumed"));

		SpilSdk.getInstance(game.get()).requestDynamicLinkApi();
		waitFor("the link", () -> received("dynamicLink").size() == 1);
		assertEquals(link.getDataString(), received("dynamicLink").get(0).getAsJsonObject("customData").get("deepLink").getAsString());

		// A later start: the Application starts Adjust, and the permission answer does not start it again
		waitFor("the backend's config", () -> unity("ConfigUpdated").size() == 1);
		restart();
		// The log is cleared so the counts below cover only this start; calling onCreate directly
		// acts as the Application's new start.
		ShadowLog.clear();
		((Application) context).onCreate();
		assertEquals(1, ShadowLog.getLogsForTag("Adjust").size());
		launchGame();
		// The permission answer in launchGame adds no second Tracking app line.
		assertEquals(1, ShadowLog.getLogsForTag("Adjust").stream().filter(item -> item.msg.startsWith("Tracking app")).count());

		// A later start, with a config that has none of the services' values
		waitFor("the backend's config", () -> unity("ConfigUpdated").size() == 2);
		// An empty config is stored, so on the next start each service finds none of its values
		// and nothing is logged under the Zendesk or Adjust tags.
		StorageUtil.getInstance(context).putString("spilGameConfig", "{}");
		restart();
		ShadowLog.clear();
		// The loader is destroyed first, so isInited below shows that the Application's onCreate
		// set it up again.
		ImageLoader.getInstance().destroy();
		((Application) context).onCreate();
		String log = logged("SpilSDK");
		assertTrue(log, log.contains("Spil Firebase Module not included!"));
		assertTrue(log, log.contains("Spil Adjust Module initialisation failed!"));
		assertTrue(log, log.contains("Spil Zendesk Module initialisation failed!"));
		assertEquals("", logged("Zendesk") + logged("Adjust"));
		assertTrue(ImageLoader.getInstance().isInited());
	}

	private WebViewActivity openedPage(String url) throws Exception {

		// The page's intent may be started after a backend reply, so this waits for it before
		// building WebViewActivity from it.
		waitFor("the page", () -> shadowOf((Application) context).peekNextStartedActivity() != null);
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
		assertEquals(url, shadowOf(webView(page)).getLastLoadedUrl());
		return page;
	}

	private Intent nextStarted() {

		return shadowOf((Application) context).getNextStartedActivity();
	}

	private static WebView webView(WebViewActivity page) {

		return (WebView) shadowOf(page).getContentView();
	}

	private static Event purchaseEvent() {

		// Each call returns a new event, so the two purchase calls share no state.
		Event event = new Event();
		event.setName("iapPurchased");
		event.addCustomData("localPrice", "0.99");
		return event;
	}

	/** The messages logged under the tag, one a line. */
	private static String logged(String tag) {

		StringBuilder messages = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// A separator goes only between messages, so a tag with no logs yields "", which the
			// tests assert.
			messages.append(messages.length() > 0 ? "\n" : "").append(item.msg);
		}
		return messages.toString();
	}
}
