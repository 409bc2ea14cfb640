/*
 * Exercises player data through the activity the game calls: the initial wallet and inventory,
 * their replacement by the backend's player data, and local changes. Each change is stored,
 * reported to Unity as PlayerDataUpdated and sent as an updatePlayerData event. Resets, game
 * states and the external user id are covered too. Balances and amounts are read by parsing the
 * JSON the activity returns, what the backend got is read through received(), and what Unity got
 * through unity(). Calls to restart() act as a new app start with storage kept, which is how the
 * tests check what outlives a start.
 */
package com.ixdanix.spilsdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.ixdanix.server.BackendServer;
import com.ixdanix.spilsdk.activities.SpilUnityActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wallet, inventory and bundles, player data sync, game state and the game's user id, as the game uses them.
 */
public class PlayerDataTest extends SpilTestBase {

	/** The game started, with the backend's player data (coins 250, gems 12, swords 2, shields 1) applied. */
	private SpilUnityActivity startWithPlayerData() throws Exception {

		SpilUnityActivity game = launchGame().get();
		// Game data is awaited as well, because item 102 and bundle 200 come from the backend's
		// game data.
		waitFor("the backend's data", () -> unity("PlayerDataAvailable").size() == 1 && unity("SpilGameDataAvailable").size() == 1);
		return game;
	}

	@Test
	public void walletAndInventoryAreTheInitialValuesThenTheBackends() throws Exception {

		// Built without launchGame, so the permission question stays unanswered and no backend
		// data has arrived yet; the initial values are the ones shown.
		SpilUnityActivity game = Robolectric.buildActivity(SpilUnityActivity.class).setup().get();
		assertEquals(100, balance(game, 1));
		assertEquals(5, balance(game, 2));
		assertEquals(1, amount(game, 100));
		assertEquals(0, amount(game, 101));

		answerPermission(game, PackageManager.PERMISSION_GRANTED);
		waitFor("player data available", () -> unity("PlayerDataAvailable").size() == 1);
		assertEquals(250, balance(game, 1));
		assertEquals(12, balance(game, 2));
		assertEquals(2, amount(game, 100));
		assertEquals("an item of the backend's game data", 1, amount(game, 102));
		// After the backend's data is applied, the wallet carries the backend's offset 4.
		assertEquals(4, new JSONObject(game.getWallet()).getInt("offset"));
		// The first PlayerDataUpdated is the one caused by the backend's data.
		assertTrue(unity("PlayerDataUpdated").get(0).contains("Server Update"));
	}

	@Test
	public void changesAreStoredToldAndSentAndUnknownIdsAreErrors() throws Exception {

		SpilUnityActivity game = startWithPlayerData();
		// Trace: coins 250 + 50 = 350, gems 12 - 2 = 10, item 102 1 + 3 = 4, swords 2 - 1 = 1, and
		// then bundle 200 brings swords back to 2.
		game.addCurrencyToWallet(1, 50, "levelComplete", "stars:3", "level3", "tx1");
		game.subtractCurrencyFromWallet(2, 2, "hint", null, "level3", null);
		game.addItemToInventory(102, 3, "chest", null, "level3", null);
		game.subtractItemFromInventory(100, 1, "broken", null, "level3", null);
		game.buyBundle(200, "starterPack", "receipt9", "shop", null);
		assertEquals(350, balance(game, 1));
		assertEquals(10, balance(game, 2));
		assertEquals(4, amount(game, 102));
		assertEquals(2, amount(game, 100));

		List<String> updated = unity("PlayerDataUpdated");
		// Six updates are the server update at index 0 plus one for each of the five calls, so
		// index 1 is the first local change.
		assertEquals(6, updated.size());
		assertEquals("levelComplete", new JSONObject(updated.get(1)).getString("reason"));
		assertEquals(-2, new JSONObject(updated.get(2)).getJSONArray("currencies").getJSONObject(0).getInt("delta"));
		JSONObject bought = new JSONObject(updated.get(5));
		assertEquals(1, bought.getJSONArray("items").length());
		assertEquals(1, bought.getJSONArray("currencies").length());

		// The wait is for six PlayerDataAvailable: the start's one plus one answer for each of the
		// five updates.
		waitFor("the updates' answers", () -> unity("PlayerDataAvailable").size() == 6);
		List<JsonObject> updates = received("updatePlayerData");
		JsonObject first = updates.get(0).getAsJsonObject("customData");
		assertEquals("levelComplete", first.get("reason").getAsString());
		assertEquals("level3", first.get("location").getAsString());
		assertEquals("stars:3", first.get("reasonDetails").getAsString());
		assertEquals("tx1", first.get("transactionId").getAsString());
		// The offset goes from the backend's 4 to 5 after one local change.
		assertEquals(5, first.getAsJsonObject("wallet").get("offset").getAsInt());
		// A currency change carries only the wallet; the bundle purchase below carries both wallet
		// and inventory.
		assertFalse(first.has("inventory"));
		JsonObject bundle = updates.get(4).getAsJsonObject("customData");
		assertEquals(200, bundle.getAsJsonObject("bundle").get("id").getAsInt());
		assertTrue(bundle.has("wallet") && bundle.has("inventory"));
		assertEquals("the answers to earlier updates are passed over", 6, unity("PlayerDataUpdated").size());
		assertEquals(350, balance(game, 1));

		// Unknown ids 9 and 999 each give one PlayerDataError, in call order, and change nothing.
		game.addCurrencyToWallet(9, 1, "levelComplete", null, "level3", null);
		game.addItemToInventory(999, 1, "chest", null, "level3", null);
		game.buyBundle(999, "starterPack", null, null, null);
		List<String> errors = unity("PlayerDataError");
		assertEquals(3, errors.size());
		assertEquals("CurrencyNotFound", new JSONObject(errors.get(0)).getString("name"));
		assertEquals("ItemOperation", new JSONObject(errors.get(1)).getString("name"));
		assertEquals("BundleOperation", new JSONObject(errors.get(2)).getString("name"));
	}

	@Test
	public void resetsReturnToTheInitialValues() throws Exception {

		SpilUnityActivity game = startWithPlayerData();
		// resetWallet touches only the wallet, so swords keep the backend's 2 until
		// resetInventory.
		game.resetWallet();
		assertEquals(100, balance(game, 1));
		assertEquals(2, amount(game, 100));
		game.resetInventory();
		assertEquals(1, amount(game, 100));
		assertEquals(0, amount(game, 101));

		game.addCurrencyToWallet(2, 20, "levelComplete", null, "level3", null);
		game.addItemToInventory(101, 1, "chest", null, "level3", null);
		game.resetPlayerData();
		assertEquals(5, balance(game, 2));
		assertEquals(0, amount(game, 101));
		// Index 5 trace: 0 is the server update, 1 resetWallet, 2 resetInventory, 3 and 4 the two
		// additions, 5 resetPlayerData.
		assertEquals("{\"reason\":\"Reset\"}", unity("PlayerDataUpdated").get(5));
		// The five sent updates are the same five local changes, so index 4 is resetPlayerData.
		waitFor("the resets", () -> received("updatePlayerData").size() == 5);
		assertEquals("Reset", received("updatePlayerData").get(4).getAsJsonObject("customData").get("reason").getAsString());
	}

	@Test
	public void updatePlayerDataSendsTheCurrentData() throws Exception {

		SpilUnityActivity game = startWithPlayerData();
		game.updatePlayerData();
		waitFor("the update", () -> received("updatePlayerData").size() == 1);
		JsonObject sent = received("updatePlayerData").get(0).getAsJsonObject("customData");
		// Both sides are compared as JSON text, so the sent wallet and inventory must match the
		// activity's current ones field for field.
		assertEquals(new JSONObject(game.getWallet()).toString(), sent.get("wallet").toString());
		assertEquals(new JSONObject(game.getInventory()).toString(), sent.get("inventory").toString());
	}

	@Test
	public void localChangesOutliveOlderBackendData() throws Exception {

		SpilUnityActivity game = startWithPlayerData();
		// A server on port 0 that is then stopped leaves a URL that refuses connections, so the
		// next update fails.
		BackendServer down = new BackendServer(0, new File("stubs/data/backend"));
		setBackend(SpilEnvironment.PRODUCTION, down.getUrl());
		down.stop();
		game.addCurrencyToWallet(1, 50, "levelComplete", null, "level3", null);
		// The failed update is kept in the persisted event list.
		waitFor("the failed update", () -> !SpilSdk.getInstance(context).getPersistenceEventDataList().isEmpty());
		game.onPause();

		restart();
		setBackend(SpilEnvironment.PRODUCTION, backend.getUrl());
		game = launchGame().get();
		waitFor("the backend's data and the kept update", () -> unity("PlayerDataAvailable").size() == 2
			&& received("updatePlayerData").size() == 1);
		// 300 is the backend's 250 plus the kept 50: the older backend data does not overwrite the
		// local change, and the kept update is resent.
		assertEquals(300, balance(game, 1));
		// unity() reads everything printed in this test, so the two are the first start's server
		// update and the local addition; the second start adds none.
		assertEquals("no server update", 2, unity("PlayerDataUpdated").size());
	}

	@Test
	public void offlineStartSendsTheInitialValuesOnce() throws Exception {

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, both starts run offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		launchGame();
		restart();
		launchGame();
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The connectivity broadcast lets the held events of both starts go out.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("both starts", () -> received("sessionStart").size() == 2);
		List<JsonObject> updates = received("updatePlayerData");
		// Two offline starts still produce a single Initial Value update.
		assertEquals(1, updates.size());
		JsonObject sent = updates.get(0).getAsJsonObject("customData");
		assertEquals("Initial Value", sent.get("reason").getAsString());
		// 100 is the initial coin balance also seen before the backend's data.
		assertEquals(100, sent.getAsJsonObject("wallet").getAsJsonArray("currencies").get(0).getAsJsonObject().get("currentBalance").getAsInt());
	}

	@Test
	public void gameStatesAreKeptByTheBackendAndOthersArePublic() throws Exception {

		SpilUnityActivity game = launchGame().get();
		game.setPrivateGameState("{\"level\":7}");
		game.setPublicGameState("{\"trophies\":3}");
		assertEquals("{\"level\":7}", game.getPrivateGameState());
		waitFor("the states", () -> received("updateGameState").size() == 2);

		restart();
		game = launchGame().get();
		// After restart the backend returns both states, and each is reported to Unity as
		// GameStateUpdated.
		waitFor("the backend's states", () -> unity("GameStateUpdated").size() == 2);
		assertEquals("{\"level\":7}", game.getPrivateGameState());
		assertEquals("{\"trophies\":3}", game.getPublicGameState());

		// States are written as friend7, then the id switches back to player42 before loading
		// friend7's; only the public state comes back as data.
		game.setUserId("friend7", "facebook");
		game.setPrivateGameState("{\"level\":40}");
		game.setPublicGameState("{\"trophies\":9}");
		game.setUserId("player42", "facebook");
		game.getOtherUsersGameState("friend7", "facebook");
		waitFor("the friend's state", () -> unity("OtherUsersGameStateLoaded").size() == 1);
		JSONObject friend = new JSONObject(unity("OtherUsersGameStateLoaded").get(0));
		assertEquals("friend7", friend.getString("userId"));
		assertEquals("{\"trophies\":9}", friend.getString("data"));
	}

	@Test
	public void userIdIsKeptAndCarriedByEvents() throws Exception {

		SpilUnityActivity game = launchGame().get();
		// Before setUserId there is no user id.
		assertNull(game.getUserId_2());
		game.setUserId("player42", "facebook");
		assertEquals("player42", game.getUserId_2());
		assertEquals("facebook", game.getUserProvider());
		game.trackEvent("levelStart", null);
		waitFor("levelStart", () -> received("levelStart").size() == 1);
		JsonObject externalUserId = received("levelStart").get(0).getAsJsonObject("data").getAsJsonObject("externalUserId");
		assertEquals("player42", externalUserId.get("userId").getAsString());
		assertEquals("facebook", externalUserId.get("provider").getAsString());

		restart();
		// After restart, an activity whose permission question is unanswered still reads player42
		// from storage.
		assertEquals("player42", Robolectric.buildActivity(SpilUnityActivity.class).setup().get().getUserId_2());
	}

	private static int balance(SpilUnityActivity game, int currencyId) throws Exception {

		return find(new JSONObject(game.getWallet()).getJSONArray("currencies"), currencyId).getInt("currentBalance");
	}

	private static int amount(SpilUnityActivity game, int itemId) throws Exception {

		return find(new JSONObject(game.getInventory()).getJSONArray("items"), itemId).getInt("amount");
	}

	/**
	 * Returns the first entry with that id, or fails the test with the whole array in the message.
	 */
	private static JSONObject find(JSONArray list, int id) throws Exception {

		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("id") == id) {
				return list.getJSONObject(i);
			}
		}
		throw new AssertionError("no " + id + " in " + list);
	}
}
