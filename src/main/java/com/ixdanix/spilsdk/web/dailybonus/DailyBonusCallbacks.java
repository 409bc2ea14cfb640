package com.ixdanix.spilsdk.web.dailybonus;

/**
 * Callbacks for daily bonus events, sent to Unity. A game replaces them through the SDK's Builder.
 */
public class DailyBonusCallbacks {
	// TODO issue 9
}
