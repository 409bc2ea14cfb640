package com.ixdanix.spilsdk.gamestate;

/**
 * Callbacks for game state events, sent to Unity. A game replaces them through the SDK's Builder.
 */
public class GameStateCallbacks {
	// TODO issue 5
}
