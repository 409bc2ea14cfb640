/*
 * Checks how the game reads config, packages and promotions, and game data: bundled values come
 * first, the backend's reply replaces them once the permission is granted, and a restarted game
 * still reads that reply. The last test asks the SDK for the live event and the server time and
 * checks the results. Tests wait for a Unity message or a changed value before asserting, because
 * replies arrive asynchronously.
 */
package com.ixdanix.spilsdk;

import android.content.pm.PackageManager;

import com.ixdanix.spilsdk.activities.SpilUnityActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Config, packages and promotions, game data, live event and server time, as the game reads them.
 */
public class GameDataTest extends SpilTestBase {

	/** The game started without the storage answer yet, so nothing has reached the backend. */
	private SpilUnityActivity startGame() {

		return Robolectric.buildActivity(SpilUnityActivity.class).setup().get();
	}

	@Test
	public void configIsTheAssetsUntilTheBackendsReplyWhichIsStored() throws Exception {

		SpilUnityActivity game = startGame();
		// Before any reply, config comes from the assets, where maxLevel is 20; the backend's
		// reply makes it 30.
		assertEquals("20", game.getConfigValue("maxLevel"));
		assertTrue(game.getConfigAll().contains("\"welcomeMessage\":\"Welcome!\""));

		answerPermission(game, PackageManager.PERMISSION_GRANTED);
		waitFor("the config update", () -> unity("ConfigUpdated").size() == 1);
		assertEquals("30", game.getConfigValue("maxLevel"));
		// A key in neither the assets nor the reply reads as null.
		assertNull(game.getConfigValue("noSuchKey"));

		// After restart no permission is granted again, so maxLevel staying 30 shows the reply was
		// stored rather than fetched again.
		restart();
		game = startGame();
		assertEquals("30", game.getConfigValue("maxLevel"));
		assertTrue(game.getConfigAll().contains("Welcome to the new season!"));
	}

	@Test
	public void packagesAndPromotionsAreTheBackendsAndStored() throws Exception {

		SpilUnityActivity game = startGame();
		// Packages have no bundled fallback, so they stay null until the backend replies.
		assertNull(game.getAllPackages());

		answerPermission(game, PackageManager.PERMISSION_GRANTED);
		waitFor("the packages", () -> game.getAllPackages() != null);
		assertEquals(2, new JSONArray(game.getAllPackages()).length());
		assertEquals("Best value", new JSONObject(game.getPackage("starter_pack")).getString("discountLabel"));
		assertEquals("50%", new JSONObject(game.getPromotion("coins_small")).getString("discount"));
		assertNull(game.getPackage("no_such_package"));
		// Packages and promotions are looked up separately: starter_pack is a package, so asking
		// for it as a promotion gives null.
		assertNull(game.getPromotion("starter_pack"));

		restart();
		assertEquals("Best value", new JSONObject(startGame().getPackage("starter_pack")).getString("discountLabel"));
	}

	@Test
	public void gameDataIsTheBundledUntilTheBackendsReply() throws Exception {

		SpilUnityActivity game = startGame();
		assertEquals(2, new JSONObject(game.getSpilGameData()).getJSONArray("items").length());

		answerPermission(game, PackageManager.PERMISSION_GRANTED);
		waitFor("game data available", () -> unity("SpilGameDataAvailable").size() == 1);
		JSONArray items = new JSONObject(game.getSpilGameData()).getJSONArray("items");
		// The bundled data has two items; the reply adds a third, Potion, at index 2, and the
		// count of three holds after restart.
		assertEquals("Potion", items.getJSONObject(2).getString("name"));

		restart();
		assertEquals(3, new JSONObject(startGame().getSpilGameData()).getJSONArray("items").length());
	}

	@Test
	public void liveEventAndServerTimeFromTheBackend() throws Exception {

		SpilUnityActivity game = launchGame().get();
		SpilSdk spilSdk = SpilSdk.getInstance(game);
		assertEquals(0, spilSdk.getLiveEventStartDate());
		spilSdk.requestLiveEvent();
		// Polls the end date, which stays 0 until the live event reply arrives.
		waitFor("the live event", () -> spilSdk.getLiveEventEndDate() != 0);
		assertEquals(1767225600000L, spilSdk.getLiveEventStartDate());
		assertEquals(1798761600000L, spilSdk.getLiveEventEndDate());
		assertEquals(5000, new JSONObject(spilSdk.getLiveEventConfig()).getInt("targetScore"));

		long before = System.currentTimeMillis();
		game.requestServerTime();
		waitFor("the server time", () -> unity("ServerTime").size() == 1);
		long serverTime = new JSONObject(unity("ServerTime").get(0)).getLong("serverTime");
		// The server time must fall between the moment before the request and the check itself;
		// the message shows both values if it does not.
		assertTrue(serverTime + " after " + before, serverTime >= before && serverTime <= System.currentTimeMillis());
	}
}
