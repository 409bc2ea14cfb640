package com.ixdanix.spilsdk.events.internal;

import com.ixdanix.spilsdk.events.Event;

/**
 * Event that carries the player's wallet and inventory to the backend, or asks for them.
 */
public class PlayerDataEvent extends Event {

	/**
	 * Each setter only sets the event name, so the last one called wins.
	 */
	public void setRequestPlayerData() {

		setName("requestPlayerData");
	}

	public void setUpdatePlayerData() {

		setName("updatePlayerData");
	}
}
