package com.ixdanix.spilsdk.web.splashscreen;

/**
 * Callbacks for splash screen events, sent to Unity. A game replaces them through the SDK's Builder.
 */
public class SplashScreenCallbacks {
	// TODO issue 9
}
