package com.ixdanix.spilsdk.gamestate;

import android.content.Context;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The game's own states: a "private" one that only this player reads and a "public" one that other players may
 * read. A state that the game sets is kept here and sent to the backend; on a new start the backend's reply to
 * requestGameState brings them back.
 */
public class GameStateManager {

	public static final String PRIVATE = "private";
	public static final String PUBLIC = "public";

	private static GameStateManager instance;

	private Context context;
	/**
	 * States are kept only in memory and keyed by the access string. setGameState accepts any
	 * access string.
	 */
	private HashMap<String, String> gameStates = new HashMap<>();

	private GameStateManager(Context context) {

		this.context = context.getApplicationContext();
	}

	public static synchronized GameStateManager getInstance(Context context) {

		if (instance == null) {
			instance = new GameStateManager(context);
		}
		return instance;
	}

	/**
	 * Keeps the state and sends it in an "updateGameState" event; the listener gets the backend's reply.
	 */
	public void setGameState(String access, String data, EventActionListener listener) {

		synchronized (this) {
			// The state is kept before the event is sent, so getGameState returns it even before
			// the backend replies.
			gameStates.put(access, data);
		}
		Event event = new Event();
		event.setName("updateGameState");
		event.addCustomData("access", access);
		event.addCustomData("data", data);
		SpilSdk.getInstance(context).trackEvent(event, listener);
	}

	/**
	 * @return The state, or null when none was set or received in this run.
	 */
	public synchronized String getGameState(String access) {

		return gameStates.get(access);
	}

	/**
	 * Keeps each state that the backend's reply holds, by access, and tells the game.
	 */
	public void processGameState(JSONObject receivedGameStates) {

		// Only "private" and "public" are read. A key that is missing leaves the earlier state
		// unchanged.
		for (String access : new String[]{PRIVATE, PUBLIC}) {
			if (receivedGameStates.has(access)) {
				synchronized (this) {
					// optString turns a value that is not a string into its text.
					gameStates.put(access, receivedGameStates.optString(access));
				}
				// The game is told once for each state in the reply, outside the lock.
				SpilSdk.getInstance(context).getGameStateCallbacks().gameStateUpdated(access);
			}
		}
	}

	/**
	 * Asks the backend for the public state of the user with that id of that provider; its reply goes to the game.
	 */
	public void requestOtherUsersGameState(String userId, String provider) {

		Event event = new Event();
		event.setName("requestOtherUsersGameState");
		event.addCustomData("userId", userId);
		event.addCustomData("provider", provider);
		// No listener is passed, so no reply comes back here.
		SpilSdk.getInstance(context).trackEvent(event, null);
	}
}
