package com.ixdanix.spilsdk.reward;

import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.unity3d.player.UnityPlayer;

/**
 * Callbacks for rewards that reach the game, sent to Unity. A game replaces them through the SDK's Builder.
 */
public class RewardCallbacks {

	/**
	 * @param rewardData
	 * 		The notification's reward data as JSON.
	 */
	public void sendNotificationRewards(String rewardData) {

		try {
			// The catch covers a build without Unity, where the UnityPlayer class is absent at run
			// time. The reward is then only logged.
			UnityPlayer.UnitySendMessage("SpilSDK", "NotificationReward", rewardData);
		} catch (NoClassDefFoundError e) {
			LoggingUtil.v("You need to register the RewardCallbacks in order to receive information or something went wrong with Unity");
		}
	}

	/**
	 * @param rewardData
	 * 		The reward of a claimed token as JSON, as the backend answered the claim.
	 */
	public void sendTokenRewards(String rewardData) {

		try {
			// As above: without Unity, the token reward is only logged.
			UnityPlayer.UnitySendMessage("SpilSDK", "TokenReward", rewardData);
		} catch (NoClassDefFoundError e) {
			LoggingUtil.v("You need to register the RewardCallbacks in order to receive information or something went wrong with Unity");
		}
	}
}
