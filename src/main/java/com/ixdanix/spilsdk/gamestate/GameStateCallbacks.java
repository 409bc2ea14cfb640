package com.ixdanix.spilsdk.gamestate;

import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.unity3d.player.UnityPlayer;

/**
 * Callbacks for game state events, sent to Unity. A game replaces them through the SDK's Builder.
 */
public class GameStateCallbacks {

	/**
	 * @param access "private" or "public": the state that the backend's reply brought
	 */
	public void gameStateUpdated(String access) {

		// Only the access value goes to Unity, not the state itself.
		try {
			UnityPlayer.UnitySendMessage("SpilSDK", "GameStateUpdated", access);
		} catch (NoClassDefFoundError e) {
			LoggingUtil.v("You need to register the GameStateCallbacks in order to receive information or something went wrong with Unity");
		}
	}

	/**
	 * @param data the other user's provider and user id, with the public state as "data" when there is one
	 */
	public void otherUsersGameStateLoaded(String data) {

		try {
			// The data string is passed to Unity unchanged.
			UnityPlayer.UnitySendMessage("SpilSDK", "OtherUsersGameStateLoaded", data);
		} catch (NoClassDefFoundError e) {
			LoggingUtil.v("You need to register the GameStateCallbacks in order to receive information or something went wrong with Unity");
		}
	}
}
