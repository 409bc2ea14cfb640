package com.ixdanix.spilsdk.config;

import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.unity3d.player.UnityPlayer;

/**
 * Callbacks for config events, sent to Unity. A game replaces them through the SDK's Builder.
 */
public class ConfigDataCallbacks {

	/**
	 * The message has no content. It only says that the config changed.
	 */
	public void configDataUpdated() {

		try {
			UnityPlayer.UnitySendMessage("SpilSDK", "ConfigUpdated", "");
		} catch (NoClassDefFoundError e) {
			LoggingUtil.v("You need to register the ConfigDataCallbacks in order to receive information or something went wrong with Unity");
		}
	}
}
