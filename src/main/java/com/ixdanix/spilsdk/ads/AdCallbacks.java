package com.ixdanix.spilsdk.ads;

/**
 * Callbacks for advertisement events, sent to Unity. A game replaces them through the SDK's Builder.
 */
public class AdCallbacks {
	// TODO issue 8
}
