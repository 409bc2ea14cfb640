/*
 * The surface the activity exposes to Unity, grouped by feature: event tracking, packages and
 * promotions, ads, notifications, user ids, images, wallet and inventory, player data, game state,
 * config, help center, daily bonus, server time, permissions, tokens and log. Void methods start
 * an action. String methods hand a value back directly.
 */
package com.ixdanix.spilsdk.activities.interfaces;

/**
 * The calls that Unity makes on the game's activity.
 */
public interface ISpilActivity {

	void setPluginInformation(String pluginName, String pluginVersion);

	void trackEvent(String eventName, String optionalInformationJSONString);

	void requestPackages();

	String getAllPackages();

	String getPackage(String packageId);

	String getPromotion(String promotionId);

	/**
	 * The trailing reason, details, location and receiptId strings are the same four that the
	 * wallet and inventory calls below take, so a purchase and a currency or item change carry the
	 * same context.
	 */
	void buyBundle(int bundleId, String reason, String details, String location, String receiptId);

	void requestAd(String provider, String adUnitId, boolean forced);

	void startFyber(String appId, String securityToken);

	void startChartboost(String appId, String appSignature);

	void startDFP(String adUnitId);

	void registerDevice(String googleProjectId);

	void enableNotifications();

	void disableNotification();

	String getSpilUserId();

	void setUserId(String customId, String customProvider);

	String getUserProvider();

	String getUserId_2();

	void requestImage(String imageUrl, int uniqueImageTagId, String type);

	void preloadItemAndBundleImages();

	void clearDiskCache();

	String getImagePath(String type);

	/**
	 * The amount is a plain int, and nothing in this signature limits its sign or size; subtract
	 * and add differ only by method, not by a negative amount.
	 */
	void subtractCurrencyFromWallet(int currencyId, int amount, String reason, String details, String location, String receiptId);

	void addCurrencyToWallet(int currencyId, int amount, String reason, String details, String location, String receiptId);

	void addItemToInventory(int itemId, int amount, String reason, String details, String location, String receiptId);

	void subtractItemFromInventory(int itemId, int amount, String reason, String details, String location, String receiptId);

	String getInventory();

	String getWallet();

	void resetInventory();

	void resetWallet();

	void requestSplashScreen();

	void playVideo();

	void playMoreApps();

	String getSpilGameData();

	void updatePlayerData();

	void resetPlayerData();

	/**
	 * The method is void, so the other user's state cannot come back here; GameStateCallbacks has
	 * an otherUsersGameStateLoaded message for it.
	 */
	void getOtherUsersGameState(String customId, String customProvider);

	void setPrivateGameState(String gameState);

	void setPublicGameState(String gameState);

	/**
	 * Pairs with setPrivateGameState above; the public getter pairs with setPublicGameState in the
	 * same way.
	 */
	String getPrivateGameState();

	String getPublicGameState();

	String getConfigValue(String configValueName);

	String getConfigAll();

	void showContactZendeskCenter();

	void showZendeskHelpCenter();

	void showZendeskWebViewHelpCenter(String locale);

	void requestDailyBonus();

	void requestServerTime();

	void requestDangerousPermission(String permission, String message);

	void claimToken(String token, String tokenType);

	String getLog();

	void clearLog();
}
