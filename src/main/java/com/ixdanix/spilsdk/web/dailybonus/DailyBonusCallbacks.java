package com.ixdanix.spilsdk.web.dailybonus;

import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.unity3d.player.UnityPlayer;

/**
 * Callbacks for daily bonus events, sent to Unity. A game replaces them through the SDK's Builder.
 */
public class DailyBonusCallbacks {

	public void dailyBonusOpen() {

		sendToUnity("DailyBonusOpen");
	}

	public void dailyBonusClosed() {

		sendToUnity("DailyBonusClosed");
	}

	/**
	 * The backend had no daily bonus to show.
	 */
	public void dailyBonusNotAvailable() {

		sendToUnity("DailyBonusNotAvailable");
	}

	private void sendToUnity(String method) {

		try {
			// Sent to the Unity object "SpilSDK" with an empty message. The method name is the
			// event.
			UnityPlayer.UnitySendMessage("SpilSDK", method, "");
		} catch (NoClassDefFoundError e) {
			LoggingUtil.v("You need to register the DailyBonusCallbacks in order to receive information or something went wrong with Unity");
		}
	}
}
