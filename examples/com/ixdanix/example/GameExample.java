package com.ixdanix.example;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.ixdanix.server.BackendServer;
import com.ixdanix.spilsdk.activities.SpilUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game under Robolectric as its host: Android creates SpilSDKApplication and launches SpilUnityActivity
 * through its lifecycle, with the backend stand-in in this process; then Unity's part is played by calling the
 * activity's public methods. What Unity receives and what the backend receives is printed.
 *
 * Run: mvn -B -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void run() throws Exception {

		BackendServer backend = new BackendServer(0, new File("stubs/data/backend"));
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		info.applicationInfo.metaData = new Bundle();
		// The key ends in the name of PRODUCTION from SpilEnvironment, which names that backend's
		// address setting.
		info.applicationInfo.metaData.putString("com.ixdanix.spilsdk.backend.production", backend.getUrl());

		ActivityController<SpilUnityActivity> controller = Robolectric.buildActivity(SpilUnityActivity.class).setup();
		SpilUnityActivity game = controller.get();
		// The player answers the storage question that onCreate asked.
		game.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[]{PackageManager.PERMISSION_GRANTED});
		run(2);

		// Unity's part
		game.setPluginInformation("Unity", "1.0");
		System.out.println("Spil user id: " + game.getSpilUserId());
		game.trackEvent("levelStart", "{\"level\":1}");
		System.out.println("Config maxLevel: " + game.getConfigValue("maxLevel"));
		System.out.println("Game data: " + game.getSpilGameData());
		System.out.println("Inventory: " + game.getInventory());
		// 25 coins (currency 1) as the reward of level 1
		game.addCurrencyToWallet(1, 25, "levelComplete", null, "level1", null);
		// The wallet update goes to the backend first, and the wallet is printed only once its
		// reply has had time to arrive.
		run(2);
		System.out.println("Wallet: " + game.getWallet());

		// The extra second lets what stop and destroy send reach the backend before it stops.
		controller.pause().stop().destroy();
		run(1);
		backend.stop();
	}

	/**
	 * Lets the app run for that many seconds: the main looper does its work while replies arrive.
	 */
	private static void run(int seconds) throws InterruptedException {

		// Each second is ten rounds of idling plus a 100 ms sleep, so run(2) idles the main looper
		// 20 times over about two seconds.
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
