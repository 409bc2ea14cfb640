package com.ixdanix.spilsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.github.airk.trigger.Trigger;
import com.google.gson.JsonObject;
import com.ixdanix.server.BackendServer;
import com.ixdanix.spilsdk.activities.SpilUnityActivity;
import com.ixdanix.spilsdk.ads.AdManager;
import com.ixdanix.spilsdk.config.spil.SpilConfigManager;
import com.ixdanix.spilsdk.gamedata.SpilGameDataManager;
import com.ixdanix.spilsdk.gamestate.GameStateManager;
import com.ixdanix.spilsdk.playerdata.PlayerDataManager;
import com.ixdanix.spilsdk.utils.permissions.PermissionBuilder;
import com.ixdanix.spilsdk.utils.session.SessionUtil;
import com.ixdanix.spilsdk.utils.storage.StorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the SDK's tests: a backend stand-in on 127.0.0.1 as the production backend, fresh SDK
 * singletons for each test (Robolectric keeps static fields between tests), and what Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpilTestBase {

	/** Singletons that a new start of the app would create anew; add a component's own here. */
	protected static final Class<?>[] SINGLETONS = {SpilSdk.class, PlayerDataManager.class, SpilConfigManager.class,
		SpilGameDataManager.class, StorageUtil.class, PermissionBuilder.class, Trigger.class, AdManager.class,
		GameStateManager.class};

	protected BackendServer backend;
	protected Context context;

	private PrintStream systemOut;
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void setUpSdk() throws Exception {

		// A new server each test, answering from the stub files, so no test sees another's events.
		backend = new BackendServer(0, new File("stubs/data/backend"));
		context = RuntimeEnvironment.getApplication();
		// Clears what the Application's onCreate made, so the SDK built later reads the backend
		// set next.
		restart();
		setBackend(SpilEnvironment.PRODUCTION, backend.getUrl());

		systemOut = System.out;
		// Everything printed is kept for unity() and still shown; UnitySendMessage calls arrive as
		// printed lines.
		System.setOut(new PrintStream(new java.io.OutputStream() {

			@Override
			public void write(int b) {

				printed.write(b);
				systemOut.write(b);
			}
		}, true));
	}

	@After
	public void tearDownSdk() throws Exception {

		System.setOut(systemOut);
		backend.stop();
		// Robolectric creates the next test's Application before its @Before: it starts as a new app would.
		restart();
	}

	/**
	 * What a new start of the app does to the SDK: its singletons and static state are made anew; storage stays.
	 */
	protected void restart() throws Exception {

		for (Class<?> type : SINGLETONS) {
			for (Field field : type.getDeclaredFields()) {
				// Only static fields of the class's own type, the instance holders, are cleared;
				// other static state is reset by hand below.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		SpilSdkBase.context = null;
		SpilSdkBase.settings = null;
		SpilSdkBase.started = false;
		SpilSdkBase.writeExternalPermissionAsked = false;
		Field sessionStart = SessionUtil.class.getDeclaredField("sessionStart");
		sessionStart.setAccessible(true);
		// Zero makes the next start begin a new session.
		sessionStart.set(null, 0L);
	}

	protected void setBackend(SpilEnvironment environment, String url) throws PackageManager.NameNotFoundException {

		// The SDK reads its backend URL from the application metadata, one key per environment
		// name.
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		if (info.applicationInfo.metaData == null) {
			info.applicationInfo.metaData = new Bundle();
		}
		info.applicationInfo.metaData.putString("com.ixdanix.spilsdk.backend." + environment.getName(), url);
	}

	/**
	 * Launches the game through onCreate, onStart and onResume, and answers the storage permission question that
	 * onCreate asks.
	 */
	protected ActivityController<SpilUnityActivity> launchGame() throws Exception {

		ActivityController<SpilUnityActivity> game = Robolectric.buildActivity(SpilUnityActivity.class).setup();
		answerPermission(game.get(), PackageManager.PERMISSION_GRANTED);
		return game;
	}

	/**
	 * Answers the activity's last permission question as Android does, which also lets the activity ask the next.
	 */
	protected static void answerPermission(Activity activity, int result) throws Exception {

		// Android refuses a new question while this is set, and calling onRequestPermissionsResult
		// directly does not clear it.
		Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
		pending.setAccessible(true);
		pending.set(activity, false);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// One result only: each question asks a single permission.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
	}

	/** The events of that name that the backend received. */
	protected List<JsonObject> received(String name) {

		List<JsonObject> named = new ArrayList<>();
		// The backend adds events from its own thread.
		synchronized (backend.events) {
			for (JsonObject event : backend.events) {
				if (event.get("name").getAsString().equals(name)) {
					named.add(event);
				}
			}
		}
		return named;
	}

	/** The payloads that Unity received for that method. */
	protected List<String> unity(String method) {

		List<String> payloads = new ArrayList<>();
		String prefix = "UnitySendMessage SpilSDK." + method + ": ";
		// One payload per line; a payload with a line break would be cut.
		for (String line : printed.toString().split("\n")) {
			if (line.startsWith(prefix)) {
				payloads.add(line.substring(prefix.length()));
			}
		}
		return payloads;
	}

	/**
	 * Runs the main looper until the condition holds: replies of the backend arrive from a worker thread.
	 */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {

		// Ten seconds, checked only after a full pass, so a condition met at the deadline still
		// passes.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Replies are posted to the main looper, which runs only when idled here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting for " + what);
			}
			// Lets the worker threads make progress between passes.
			Thread.sleep(20);
		}
	}
}
