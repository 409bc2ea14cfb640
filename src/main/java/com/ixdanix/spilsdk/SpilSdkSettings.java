/*
 * Six independent boolean switches, one per kind of automatic request, each read through its
 * is-getter and changed through its setter. No switch depends on another, and no call order is
 * needed.
 */
package com.ixdanix.spilsdk;

/**
 * Which of the requests that the SDK sends by itself are made. All of them are on until the Builder turns one off.
 */
public class SpilSdkSettings {

	/**
	 * Every flag starts true. An object made with the default constructor therefore enables each
	 * request, and a false value comes only from the matching setter.
	 */
	private boolean advertisementInitRequest = true;
	private boolean configRequest = true;
	private boolean gameDataRequest = true;
	private boolean gameStateRequest = true;
	private boolean packagesRequest = true;
	private boolean playerDataRequest = true;

	public boolean isAdvertisementInitRequest() {

		return advertisementInitRequest;
	}

	/**
	 * Setters neither validate nor keep history, so the last call wins: setting false then true
	 * ends with the request enabled.
	 */
	public void setAdvertisementInitRequest(boolean advertisementInitRequest) {

		this.advertisementInitRequest = advertisementInitRequest;
	}

	public boolean isConfigRequest() {

		return configRequest;
	}

	public void setConfigRequest(boolean configRequest) {

		this.configRequest = configRequest;
	}

	public boolean isGameDataRequest() {

		return gameDataRequest;
	}

	public void setGameDataRequest(boolean gameDataRequest) {

		this.gameDataRequest = gameDataRequest;
	}

	public boolean isGameStateRequest() {

		return gameStateRequest;
	}

	public void setGameStateRequest(boolean gameStateRequest) {

		this.gameStateRequest = gameStateRequest;
	}

	public boolean isPackagesRequest() {

		return packagesRequest;
	}

	public void setPackagesRequest(boolean packagesRequest) {

		this.packagesRequest = packagesRequest;
	}

	public boolean isPlayerDataRequest() {

		return playerDataRequest;
	}

	public void setPlayerDataRequest(boolean playerDataRequest) {

		this.playerDataRequest = playerDataRequest;
	}
}
