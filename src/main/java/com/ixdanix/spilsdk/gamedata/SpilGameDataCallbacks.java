/*
 * Forwards game data outcomes to the Unity object "SpilSDK": availability as an empty message,
 * errors as JSON built from the error code. Each call catches NoClassDefFoundError, so without a
 * Unity player it only logs.
 */
package com.ixdanix.spilsdk.gamedata;

import com.ixdanix.spilsdk.utils.error.ErrorCodes;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks for game data events, sent to Unity. A game replaces them through the SDK's Builder.
 */
public class SpilGameDataCallbacks {

	public void gameDataAvailable() {

		try {
			UnityPlayer.UnitySendMessage("SpilSDK", "SpilGameDataAvailable", "");
		} catch (NoClassDefFoundError e) {
			LoggingUtil.v("You need to register the SpilGameDataCallbacks in order to receive information or something went wrong with Unity");
		}
	}

	public void gameDataError(ErrorCodes errorCode) {

		// The error is logged before the try, so it is recorded even when the message to Unity
		// fails.
		LoggingUtil.v("Game data error with reason: " + errorCode);
		try {
			// Unity receives an object with the error code's id, name and message, for example
			// {"id":…,"name":…,"message":…}.
			JSONObject error = new JSONObject();
			error.put("id", errorCode.getId());
			error.put("name", errorCode.getName());
			error.put("message", errorCode.getMessage());
			UnityPlayer.UnitySendMessage("SpilSDK", "SpilGameDataError", error.toString());
		} catch (NoClassDefFoundError | JSONException e) {
			LoggingUtil.v("You need to register the SpilGameDataCallbacks in order to receive information or something went wrong with Unity");
		}
	}
}
