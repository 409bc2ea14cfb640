package com.ixdanix.spilsdk.ads;

import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks for advertisement events, sent to Unity. A game replaces them through the SDK's Builder.
 */
public class AdCallbacks {

	public void adAvailable(String adType) {

		sendToUnity("AdAvailable", adType);
	}

	public void adNotAvailable(String adType) {

		sendToUnity("AdNotAvailable", adType);
	}

	public void adStart() {

		// The ad start carries no details, so Unity gets an empty message.
		sendToUnity("AdStart", "");
	}

	/**
	 * Unity gets the network, the ad type and, for a watched rewarded video, the reward as JSON.
	 */
	public void adFinished(String network, String adType, JSONObject reward) {

		try {
			JSONObject finished = new JSONObject();
			finished.put("network", network);
			finished.put("type", adType);
			// When the reward is null, as for the more-apps screen, org.json leaves "reward" out.
			finished.put("reward", reward);
			sendToUnity("AdFinished", finished.toString());
		} catch (JSONException e) {
			LoggingUtil.e("The finished ad could not be sent: " + e.getMessage());
		}
	}

	private void sendToUnity(String method, String message) {

		try {
			// Without Unity's classes at run time this call throws NoClassDefFoundError. It is
			// only logged, so the ad flow goes on.
			UnityPlayer.UnitySendMessage("SpilSDK", method, message);
		} catch (NoClassDefFoundError e) {
			LoggingUtil.v("You need to register the AdCallbacks in order to receive information or something went wrong with Unity");
		}
	}
}
