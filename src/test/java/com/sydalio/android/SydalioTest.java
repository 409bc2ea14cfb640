/*
 * Robolectric tests of the localization SDK inside the example host activity: string lookups
 * through the JavaScript bridge, group updates from a local server, attaching the bridge to web
 * views, menu titles, and the draft-mode PIN dialog with its overlay and screenshot upload.
 * startHost starts a fresh server for each test and writes its URL into the app's manifest
 * metadata under SydalioServerUrl before any test calls setUp to create the activity. It also
 * clears OverlayController.instance, so no controller from an earlier test carries over. Waits go
 * through await, which keeps running the main looper until a condition holds or ten seconds pass.
 */
package com.sydalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydalio.example.HostActivity;
import com.sydalio.server.SydalioServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The localization SDK in the example host Activity, against the stand-in server, with the
 * device in German and the bundled settings (languages en, the base, and de).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class SydalioTest {
	private SydalioServer server;
	/**
	 * Kept so that tests can drive the lifecycle again, as with pause then resume.
	 */
	private ActivityController<HostActivity> controller;
	private HostActivity activity;
	/**
	 * The object the page exposes as SydalioNative; tests call its methods directly, as the page's
	 * script would.
	 */
	private WebViewBridge bridge;

	@Before
	public void startHost() throws Exception {
		// The controller is held statically; clearing it keeps the activity built in this test
		// from reusing the one from a test before.
		OverlayController.instance = null;
		server = new SydalioServer(new File("stubs/data/sydalio"), 0);
		Application app = RuntimeEnvironment.getApplication();
		// The package's ApplicationInfo may have no metadata Bundle yet, so one is created before
		// the URL goes in.
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		if (info.metaData == null) {
			info.metaData = new Bundle();
		}
		info.metaData.putString("SydalioServerUrl", "http://127.0.0.1:" + server.getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void setUp() {
		controller = Robolectric.buildActivity(HostActivity.class).setup();
		activity = controller.get();
		bridge = (WebViewBridge) shadowOf(activity.page).getJavascriptInterface("SydalioNative");
	}

	/**
	 * Polls for at most 10,000 ms: each round runs the work queued on the main looper, then sleeps
	 * 10 ms; passing the deadline fails the test with timed out.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Asks for groups main and shop, both at version 0, and blocks until the callback answers; the
	 * AtomicReference stays null until then, so null means no answer yet.
	 */
	private Boolean update() throws InterruptedException {
		final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		Sydalio.update(Arrays.asList("main", "shop"), Arrays.asList("0", "0"), new SydalioCallback() {
			@Override
			public void onLocalizeFinished(boolean success) {
				result.set(success);
			}
		});
		await(() -> result.get() != null);
		return result.get();
	}

	@Test
	public void lookupsGiveDeviceLanguageThenBaseLanguageThenDefault() {
		setUp();
		// title has a German value; menu_help has none and falls back to the base language,
		// English; a missing key gives the default passed in.
		assertEquals("Willkommen", activity.title.getText().toString());
		assertEquals("Willkommen", bridge.getString("title", "-"));
		assertEquals("Help", bridge.getString("menu_help", "-"));
		assertEquals("-", bridge.getString("missing", "-"));
		// Positional arguments are split on the separator given, while the json separator takes
		// named arguments from a JSON object instead.
		assertEquals("3 von 5", bridge.getStringWithArguments("score", "3, 5", ",", "-"));
		assertEquals("Hallo Ana", bridge.getStringWithArguments("greeting", "{\"name\":\"Ana\"}", "json", "-"));
		// Under German rules 1 is one and 5 is other; the rule passed in picks the form of apples.
		assertEquals("one", bridge.getPluralRuleForQuantity(1));
		assertEquals("other", bridge.getPluralRuleForQuantity(5));
		assertEquals("1 Apfel", bridge.getStringWithArgumentsAndPluralRule("apples", "1", ",", "one", "-"));
		assertEquals("5 \u00c4pfel", bridge.getStringWithArgumentsAndPluralRule("apples", "5", ",", "other", "-"));
		// an unknown rule falls back to the key without a plural form
		assertEquals("3 von 5", bridge.getStringWithArgumentsAndPluralRule("score", "3,5", ",", "lots", "-"));
	}

	@Test
	public void updateThroughTheBridgeStoresNewerGroupsOnly() throws Exception {
		setUp();
		// The last argument comes back as the first argument of the JavaScript callback, and its
		// single quote stays inside the double-quoted string.
		bridge.updateGroups("main,shop", "0,0", ",", "Ana's call");
		// The bridge reports completion by loading a javascript: URL into the page, so a last
		// loaded URL means the update has finished.
		await(() -> shadowOf(activity.page).getLastLoadedUrl() != null);
		assertEquals("javascript:SydalioUpdateGroupsFinished(\"Ana's call\", true)", shadowOf(activity.page).getLastLoadedUrl());
		// buy comes only from the server's shop group, so it exists only after the update.
		assertEquals("Kaufen", bridge.getString("buy", "-"));
		// the server's group "main" (version 1) is older than the bundled one (version 2)
		assertEquals("Willkommen", bridge.getString("title", "-"));
	}

	@Test
	public void updateFailsWhenTheServerRefusesOrIsUnreachable() throws Exception {
		setUp();
		// A wrong API secret makes the server refuse the update; stopping the server then covers
		// the unreachable case; neither stores buy.
		OverlayController.getInstance().cache.apiSecret = "wrong";
		assertFalse(update());
		OverlayController.getInstance().cache.apiSecret = "example-secret";
		server.stop();
		assertFalse(update());
		assertEquals("-", bridge.getString("buy", "-"));
	}

	@Test
	public void updateThatBreaksOffInAGroupLeavesTheStoreForTheNext() throws Exception {
		setUp();
		// A copy of the server data in which the buy entry's value becomes an array instead of a
		// string, so the update fails while reading that group; replace works on the exact text,
		// which the bundled file must contain.
		File data = Files.createTempDirectory("sydalio").toFile();
		File app = new File(data, "sydalio-example.json");
		byte[] good = Files.readAllBytes(new File("stubs/data/sydalio/sydalio-example.json").toPath());
		Files.write(app.toPath(), new String(good, "UTF-8").replace("{\"v\": \"Kaufen\", \"d\": \"Jetzt kaufen\"}", "{\"v\": [\"Kaufen\"]}").getBytes("UTF-8"));
		server.stop();
		server = new SydalioServer(data, 0);
		// The new server listens on its own port, so the controller's URL is pointed at it
		// directly.
		OverlayController.getInstance().serverUrl = "http://127.0.0.1:" + server.getPort();
		assertFalse(update());

		// Putting the good file back lets the next update succeed, which shows the failed one left
		// nothing in the store that blocks it.
		Files.write(app.toPath(), good);
		assertTrue(update());
		assertEquals("Kaufen", bridge.getString("buy", "-"));
	}

	@Test
	public void webViewsWithJavaScriptGetTheInterfacesOnce() {
		setUp();
		assertNotNull(shadowOf(activity.page).getJavascriptInterface("ALLog"));
		// One web view has JavaScript on but is tagged to be ignored, the other has JavaScript
		// off; both sit beside the page, so the pass on resume finds them.
		WebView ignored = new WebView(activity);
		ignored.getSettings().setJavaScriptEnabled(true);
		ignored.setTag(R.id.SYDALIO_LOCALIZE, WebViewBridge.SYDALIO_LOCALIZE_IGNORE);
		WebView withoutScript = new WebView(activity);
		((LinearLayout) activity.page.getParent()).addView(ignored);
		((LinearLayout) activity.page.getParent()).addView(withoutScript);

		// Debug level is needed for the not-attaching message; finally puts the level back to info
		// even if resume throws, so later tests are not affected.
		SydalioLogger.setLogLevelByName("debug");
		try {
			controller.pause().resume();
		} finally {
			SydalioLogger.setLogLevelByName("info");
		}
		assertTrue(ShadowLog.getLogsForTag("Sydalio").stream().anyMatch(log -> log.msg.equals("attachToWebView not attaching")));
		// The same bridge object shows that the page was not given a second interface on resume.
		assertSame(bridge, shadowOf(activity.page).getJavascriptInterface("SydalioNative"));
		assertNull(shadowOf(ignored).getJavascriptInterface("SydalioNative"));
		assertNull(shadowOf(withoutScript).getJavascriptInterface("SydalioNative"));
	}

	@Test
	public void menuInflatedThroughTheWrapperHasLocalizedTitles() {
		setUp();
		// The first title has a German entry; the second falls back to English, as in the lookups
		// test.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Einstellungen", menu.getItem(0).getTitle().toString());
		assertEquals("Help", menu.getItem(1).getTitle().toString());
	}

	private void setUpInDraftMode() {
		// commit writes at once, so the flag is stored before setUp creates the activity.
		RuntimeEnvironment.getApplication().getSharedPreferences("Sydalio", 0).edit().putBoolean("draftMode", true).commit();
		setUp();
	}

	private Spinner spinner() {
		return (Spinner) OverlayController.getInstance().overlayView.findViewById(R.id.sydalio_spinner_screentag_select);
	}

	/**
	 * Opens the draft dialog, checks its title, types the PIN and presses OK; it returns the
	 * dialog so that callers can check it closed or press abort.
	 */
	private Dialog enterPin(String pin, String title) {
		Sydalio.showDraftDialog(activity);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) dialog.findViewById(R.id.sydalio_pin_title)).getText().toString());
		((EditText) dialog.findViewById(R.id.sydalio_password)).setText(pin);
		dialog.findViewById(R.id.sydalio_button_ok).performClick();
		return dialog;
	}

	@Test
	public void rightPinSwitchesDraftModeAndWrongPinShowsAnError() throws Exception {
		setUp();
		final OverlayController overlay = OverlayController.getInstance();
		// With draftModeEnabled off the dialog call shows nothing; it is switched back on for the
		// rest of the test.
		overlay.cache.draftModeEnabled = false;
		Sydalio.showDraftDialog(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		overlay.cache.draftModeEnabled = true;

		// 0000 is rejected: an error alert appears and draft mode stays off; abort then closes the
		// PIN dialog.
		Dialog dialog = enterPin("0000", "Enable Draft Mode");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(error).getTitle().toString());
		assertEquals("Wrong PIN!", shadowOf(error).getMessage().toString());
		assertFalse(overlay.draftMode);
		dialog.findViewById(R.id.sydalio_button_abort).performClick();
		assertFalse(dialog.isShowing());

		// 1234 turns draft mode on: the dialog closes, the overlay view has a parent, and the
		// title lookup gives the draft text.
		dialog = enterPin("1234", "Enable Draft Mode");
		await(() -> overlay.draftMode);
		assertFalse(dialog.isShowing());
		assertNotNull(overlay.overlayView.getParent());
		assertEquals("Herzlich willkommen", bridge.getString("title", "-"));

		// The same PIN, with the dialog now titled Disable, turns draft mode off, drops the
		// overlay view and brings back the published text.
		enterPin("1234", "Disable Draft Mode");
		await(() -> !overlay.draftMode);
		assertNull(overlay.overlayView);
		assertEquals("Willkommen", bridge.getString("title", "-"));
	}

	@Test
	public void overlayListsTheScreenTagsOrStaysEmptyWhenRefused() throws Exception {
		setUpInDraftMode();
		// The spinner fills with two screen tags, Shop in second place.
		await(() -> spinner().getCount() == 2);
		assertEquals("Shop", spinner().getItemAtPosition(1));

		// With a wrong secret, resuming loads the tags again; the server answers 401, which is
		// logged, and the spinner ends up empty once the extra idle has run.
		OverlayController.getInstance().cache.apiSecret = "wrong";
		controller.pause().resume();
		await(() -> ShadowLog.getLogsForTag("Sydalio").stream().anyMatch(log -> log.msg.contains("Invalid hmac - StatusCode: 401")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, spinner().getCount());
	}

	@Test
	public void captureUploadsTheScreenshotWithTheTextPositions() throws Exception {
		setUpInDraftMode();
		await(() -> spinner().getCount() == 2);
		// Selects Shop, then presses capture; success is reported by a toast.
		spinner().setSelection(1);
		OverlayController.getInstance().overlayView.findViewById(R.id.sydalio_button_capture_screen).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Successfully uploaded screenshot for tag: Shop!", ShadowToast.getTextOfLatestToast());
		// Bytes 1 to 3 of a PNG file are the letters PNG, so this checks that the uploaded
		// screenshot is PNG.
		assertEquals("PNG", new String(server.screenshot, 1, 3, "ISO-8859-1"));
		JSONObject body = new JSONObject(server.stringBody);
		assertEquals("Shop", body.getString("screenTag"));
		JSONArray positions = body.getJSONArray("stringPositions");
		// One string position is expected, for key title, with a measured width above 0.
		assertEquals(1, positions.length());
		assertEquals("title", positions.getJSONObject(0).getString("key"));
		assertTrue(positions.getJSONObject(0).getInt("width") > 0);
		// de comes from the de-rDE qualifiers in the @Config.
		assertEquals("de", body.getString("deviceLanguageLong"));
		assertEquals("Android", body.getString("platform"));
		assertEquals("1.0", body.getString("bundleVersion"));
		assertTrue(body.getInt("width") > 0 && body.has("deviceModel") && body.has("operatingSystem"));

		// With a wrong secret the same capture fails and shows the failure toast.
		OverlayController.getInstance().cache.apiSecret = "wrong";
		OverlayController.getInstance().overlayView.findViewById(R.id.sydalio_button_capture_screen).performClick();
		await(() -> "Failed to upload screenshot!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
