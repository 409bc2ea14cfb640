package com.ixdanix.spilsdk.web.splashscreen;

import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.unity3d.player.UnityPlayer;

/**
 * Callbacks for splash screen events, sent to Unity. A game replaces them through the SDK's Builder.
 */
public class SplashScreenCallbacks {

	public void splashScreenOpen() {

		sendToUnity("SplashScreenOpen");
	}

	public void splashScreenClosed() {

		sendToUnity("SplashScreenClosed");
	}

	/**
	 * The backend had no splash screen to show.
	 */
	public void splashScreenNotAvailable() {

		sendToUnity("SplashScreenNotAvailable");
	}

	private void sendToUnity(String method) {

		try {
			// Sent to the Unity object "SpilSDK" with an empty message. The method name is the
			// event.
			UnityPlayer.UnitySendMessage("SpilSDK", method, "");
		} catch (NoClassDefFoundError e) {
			LoggingUtil.v("You need to register the SplashScreenCallbacks in order to receive information or something went wrong with Unity");
		}
	}
}
