/*
 * Unity player activity that forwards Android lifecycle callbacks and its Spil calls to the
 * SpilSdk singleton, fetching it with getInstance(this) in each method. onCreate resets the SDK
 * context and picks production or staging from a string stored under "unitySdkEnvironment", then
 * starts the SDK and requests dangerous permissions. setProductionEnvironment and
 * setStagingEnvironment write that string, so the choice survives restarts. Most other methods are
 * one-line pass-throughs, some logging the call first. A few adapt their arguments: trackEvent
 * parses JSON, and the wallet, inventory and bundle calls reorder details and location.
 */
package com.ixdanix.spilsdk.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.ixdanix.spilsdk.SpilEnvironment;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.activities.interfaces.ISpilActivity;
import com.ixdanix.spilsdk.pushnotifications.NotificationManager;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SpilUnityActivity extends UnityPlayerActivity implements ISpilActivity {

	/* Lifecycle methods */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoggingUtil.v("Called SpilUnityActivity.onCreate(Bundle savedInstanceState)");

		// Runs before any SpilSdk.getInstance(this) call in this method, matching the reset at the
		// end of SpilSDKApplication.onCreate.
		SpilSdk.resetContext();

		// Default to production environment
		if (SpilSdk.getInstance(this).getStorageUtil().getString("unitySdkEnvironment",
				SpilEnvironment.PRODUCTION.getName()).equals(
				SpilEnvironment.PRODUCTION.getName())) {
			// This branch is reached when nothing is stored, because the default argument is the
			// production name, or when the stored string equals that name. Any other stored
			// string, not only the staging name, selects STAGING below.
			SpilSdk.getInstance(this).setEnvironment(SpilEnvironment.PRODUCTION);
		} else {
			SpilSdk.getInstance(this).setEnvironment(SpilEnvironment.STAGING);
		}

		// The environment is set before SpilSdk.onCreate runs, and permissions are requested only
		// after it.
		SpilSdk.getInstance(this).onCreate();
		SpilSdk.getInstance(this).requestAllDangerousPermissions();

		// To initialise the AsyncTask class
		try {
			// This is the same AsyncTask class load as in SpilSDKApplication.onCreate, with any
			// Throwable ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// ignored
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		LoggingUtil.v("Called SpilUnityActivity.onStart()");
		// Each lifecycle method calls super first and then forwards the event to SpilSdk.
		SpilSdk.getInstance(this).onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LoggingUtil.v("Called SpilUnityActivity.onStop()");
		SpilSdk.getInstance(this).onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		LoggingUtil.v("Called SpilUnityActivity.onResume()");
		SpilSdk.getInstance(this).onResume();
		// Runs on every resume, after the SDK's own onResume, and hands the activity to
		// NotificationManager.
		NotificationManager.processNotificationData(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		LoggingUtil.v("Called SpilUnityActivity.onPause()");
		SpilSdk.getInstance(this).onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LoggingUtil.v("Called SpilUnityActivity.onDestroy()");
		SpilSdk.getInstance(this).onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		LoggingUtil.v("Called SpilUnityActivity.onBackPressed()");

		SpilSdk.getInstance(this).onBackPressed();
	}

	/* Permissions */

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LoggingUtil.v("Called SpilUnityActivity.onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)");
		// Permission results reach SpilSdk unchanged, after the framework's own handling.
		SpilSdk.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

	/* Spil methods */

	@Override
	public void setPluginInformation(String pluginName, String pluginVersion) {
		SpilSdk.getInstance(this).setPluginInformation(pluginName, pluginVersion);
	}

	/**
	 * Switches the running SDK and stores the production name, so the next onCreate selects
	 * production again.
	 */
	public void setProductionEnvironment() {
		SpilSdk.getInstance(this).setEnvironment(SpilEnvironment.PRODUCTION);
		SpilSdk.getInstance(this).getStorageUtil().putString("unitySdkEnvironment", SpilEnvironment.PRODUCTION.getName());
	}

	/**
	 * Stores the staging name, which onCreate treats like any non-production string and maps to
	 * STAGING.
	 */
	public void setStagingEnvironment() {
		SpilSdk.getInstance(this).setEnvironment(SpilEnvironment.STAGING);
		SpilSdk.getInstance(this).getStorageUtil().putString("unitySdkEnvironment", SpilEnvironment.STAGING.getName());
	}

	@Override
	public void trackEvent(String eventName, String optionalInformationJSONString) {
		LoggingUtil.v("Called SpilUnityActivity.trackEvent(String eventName, String parameters)");
		try {
			// Both a Java null and the literal text "null" become an empty JSONObject. Other text
			// is parsed, so {"level":3} sends one parameter, level = 3.
			if (null == optionalInformationJSONString || optionalInformationJSONString.equals("null")) {
				SpilSdk.getInstance(this).trackSpecialEvent(eventName, new JSONObject());
			} else {
				SpilSdk.getInstance(this).trackSpecialEvent(eventName, new JSONObject(optionalInformationJSONString));
			}
		} catch (JSONException e) {
			// Malformed JSON ends here: the stack trace is printed and no event is tracked.
			e.printStackTrace();
		}
	}

	public void reportActivityStart() {
		LoggingUtil.v("Called SpilUnityActivity.reportActivityStart()");
		// Forwards to SpilSdk.reportActivityStart; reportActivityStop below mirrors it.
		SpilSdk.getInstance(this).reportActivityStart();
	}

	public void reportActivityStop() {
		LoggingUtil.v("Called SpilUnityActivity.reportActivityStop()");
		SpilSdk.getInstance(this).reportActivityStop();
	}

	/* Packages */

	@Override
	public void requestPackages() {
		LoggingUtil.v("Called SpilUnityActivity.requestPackages()");
		SpilSdk.getInstance(this).requestPackages();
	}

	@Override
	public String getAllPackages() {
		LoggingUtil.v("Called SpilUnityActivity.getAllPackages()");
		return SpilSdk.getInstance(this).getAllPackages();
	}

	@Override
	public String getPackage(String packageId) {
		LoggingUtil.v("Called SpilUnityActivity.getPackage(String packageId)");
		// The returned string comes straight from SpilSdk, with no parsing here.
		return SpilSdk.getInstance(this).getPackage(packageId);
	}

	@Override
	public String getPromotion(String promotionId) {
		LoggingUtil.v("Called SpilUnityActivity.getPromotion(String packageId)");
		return SpilSdk.getInstance(this).getPromotion(promotionId);
	}

	@Override
	public void buyBundle(int bundleId, String reason, String details, String location, String receiptId) {
		// SpilSdk receives location ahead of details, the reverse of this method's parameter
		// order.
		SpilSdk.getInstance(this).buyBundle(bundleId, reason, location, details, receiptId);
	}

	/* Ads */

	@Override
	public void requestAd(String provider, String adUnitId, boolean forced) {
		LoggingUtil.v("Called SpilUnityActivity.requestAd(String provider, String adType, boolean parentalGate)");
		// provider, adUnitId and forced pass through as given, and the debug notice is logged
		// after the request call returns.
		SpilSdk.getInstance(this).requestAd(provider, adUnitId, forced);
		LoggingUtil.d("Manually showing Ads should only be done in DEBUG Mode!!!");
	}

	@Override
	public void startFyber(String appId, String securityToken) {
		LoggingUtil.v("Called SpilUnityActivity.startFyber(String appId, String token)");
		// The third argument is passed as null; only appId and securityToken come from the caller.
		SpilSdk.getInstance(this).startFyber(appId, securityToken, null);
		LoggingUtil.d("Manually starting Fyber should only be done in DEBUG Mode!!!");
	}

	@Override
	public void startChartboost(String appId, String appSignature) {
		LoggingUtil.v("Called SpilUnityActivity.startChartboost(String appId, String appSignature)");
		// Maps to SpilSdk.setupChartBoost with the id and signature unchanged.
		SpilSdk.getInstance(this).setupChartBoost(appId, appSignature);
		LoggingUtil.d("Manually starting Chartboost should only be done in DEBUG Mode!!!");
	}

	@Override
	public void startDFP(String adUnitId) {
		LoggingUtil.v("Called SpilUnityActivity.startDFP(String adUnitId)");
		// The second argument is passed as null.
		SpilSdk.getInstance(this).startDFP(adUnitId, null);
		LoggingUtil.d("Manually starting DFP should only be done in DEBUG Mode!!!");
	}


	/* Notifications */

	@Override
	public void registerDevice(String googleProjectId) {
		LoggingUtil.v("Called SpilUnityActivity.registerDevice(String projectID)");
		// The project id is passed unchanged to SpilSdk.registerDevice.
		SpilSdk.getInstance(this).registerDevice(googleProjectId);
	}

	@Override
	public void enableNotifications() {
		LoggingUtil.v("Called SpilUnityActivity.enableNotifications()");
		SpilSdk.getInstance(this).enableNotifications();
	}

	@Override
	public void disableNotification() {
		LoggingUtil.v("Called SpilUnityActivity.disableNotification()");
		// The singular name here maps to SpilSdk.disableNotifications.
		SpilSdk.getInstance(this).disableNotifications();
	}

	/* User ID */

	@Override
	public String getSpilUserId() {
		LoggingUtil.v("Called SpilUnityActivity.getSpilUID()");
		// Reads the value from SpilSdk.getSpilUID.
		return SpilSdk.getInstance(this).getSpilUID();
	}

	@Override
	public void setUserId(String customId, String customProvider) {
		// Both values pass unchanged to SpilSdk.setUserId.
		SpilSdk.getInstance(this).setUserId(customId, customProvider);
	}

	@Override
	public String getUserProvider() {
		return SpilSdk.getInstance(this).getUserProvider();
	}

	@Override
	public String getUserId_2() {
		// Maps to SpilSdk.getUserId.
		return SpilSdk.getInstance(this).getUserId();
	}

	/* Image */

	@Override
	public void requestImage(String imageUrl, int uniqueImageTagId, String type) {
		// The fourth argument is passed as null.
		SpilSdk.getInstance(this).requestImage(imageUrl, uniqueImageTagId, type, null);
	}

	@Override
	public void preloadItemAndBundleImages() {
		SpilSdk.getInstance(this).preloadItemAndBundleImages();
	}

	@Override
	public void clearDiskCache() {
		SpilSdk.getInstance(this).clearDiskCache();
	}

	@Override
	public String getImagePath(String type) {
		return SpilSdk.getInstance(this).getImagePath(type);
	}

	/* Inventory & Wallet */

	@Override
	public void subtractCurrencyFromWallet(int currencyId, int amount, String reason, String details,
	                                       String location, String receiptId) {
		// Like buyBundle, this passes location before details; the three methods that follow do
		// the same.
		SpilSdk.getInstance(this).subtractCurrencyFromWallet(currencyId, amount, reason, location,
				details, receiptId);
	}

	@Override
	public void addCurrencyToWallet(int currencyId, int amount, String reason, String details,
	                                String location, String receiptId) {
		SpilSdk.getInstance(this).addCurrencyToWallet(currencyId, amount, reason, location,
				details, receiptId);
	}

	@Override
	public void addItemToInventory(int itemId, int amount, String reason, String details,
	                               String location, String receiptId) {
		SpilSdk.getInstance(this).addItemToInventory(itemId, amount, reason, location,
				details, receiptId);
	}

	@Override
	public void subtractItemFromInventory(int itemId, int amount, String reason, String details,
	                                      String location, String receiptId) {
		SpilSdk.getInstance(this).subtractItemFromInventory(itemId,
				amount, reason, location, details, receiptId);
	}

	@Override
	public String getInventory() {
		// Returns whatever string SpilSdk.getInventory produces; getWallet below works the same
		// way.
		return SpilSdk.getInstance(this).getInventory();
	}

	@Override
	public String getWallet() {
		return SpilSdk.getInstance(this).getWallet();
	}

	@Override
	public void resetInventory() {
		// Forwards to SpilSdk.resetInventory; resetWallet below forwards the same way.
		SpilSdk.getInstance(this).resetInventory();
	}

	@Override
	public void resetWallet() {
		SpilSdk.getInstance(this).resetWallet();
	}

	/* Splash Screen */

	@Override
	public void requestSplashScreen() {
		// Only starts the request; this method returns nothing.
		SpilSdk.getInstance(this).requestSplashScreen();
	}

	/* Video */

	@Override
	public void playVideo() {
		LoggingUtil.v("Called SpilUnityActivity.playVideo()");
		// Playback itself is handled by SpilSdk.playVideo.
		SpilSdk.getInstance(this).playVideo();
	}

	/* 3rd Party */

	@Override
	public void playMoreApps() {
		LoggingUtil.v("Called SpilUnityActivity.playMoreApps()");
		SpilSdk.getInstance(this).playMoreApps();
	}

	/* GameData */

	@Override
	public String getSpilGameData() {
		// Returns the SDK's game data string as is.
		return SpilSdk.getInstance(this).getSpilGameData();
	}

	@Override
	public void updatePlayerData() {
		SpilSdk.getInstance(this).updatePlayerData();
	}

	@Override
	public void resetPlayerData() {
		SpilSdk.getInstance(this).resetPlayerData();
	}

	@Override
	public void getOtherUsersGameState(String customId, String customProvider) {
		// Maps to requestOtherUsersGameState. Because it returns void, the other user's state is
		// not handed back by this call.
		SpilSdk.getInstance(this).requestOtherUsersGameState(customId, customProvider);
	}

	@Override
	public void setPrivateGameState(String gameState) {
		// The second argument is passed as null, as in setPublicGameState below.
		SpilSdk.getInstance(this).setPrivateGameState(gameState, null);
	}

	@Override
	public void setPublicGameState(String gameState) {
		SpilSdk.getInstance(this).setPublicGameState(gameState, null);
	}

	@Override
	public String getPrivateGameState() {
		return SpilSdk.getInstance(this).getPrivateGameState();
	}

	@Override
	public String getPublicGameState() {
		return SpilSdk.getInstance(this).getPublicGameState();
	}

	@Override
	public String getConfigValue(String configValueName) {
		LoggingUtil.v("Called SpilUnityActivity.getConfigValue(String key)");
		// The key passes through unchanged and the value comes back as a string.
		return SpilSdk.getInstance(this).getConfigValue(configValueName);
	}

	@Override
	public String getConfigAll() {
		LoggingUtil.v("Called SpilUnityActivity.getConfigAll()");
		return SpilSdk.getInstance(this).getConfigAll();
	}

	/* Zendesk */

	@Override
	public void showContactZendeskCenter() {
		// The three Zendesk methods forward to SpilSdk; the web-view variant also passes the
		// locale.
		SpilSdk.getInstance(this).showContactZendeskCenter();
	}

	@Override
	public void showZendeskHelpCenter() {
		SpilSdk.getInstance(this).showZendeskHelpCenter();
	}

	@Override
	public void showZendeskWebViewHelpCenter(String locale) {
		SpilSdk.getInstance(this).showZendeskWebViewHelpCenter(locale);
	}

	/* Miscellaneous. */

	@Override
	public void requestDailyBonus() {
		// Only starts the daily bonus request; nothing is returned here.
		SpilSdk.getInstance(this).requestDailyBonus();
	}

	@Override
	public void requestServerTime() {
		// Only starts the request; nothing is returned here.
		SpilSdk.getInstance(this).requestServerTime();
	}

	@Override
	public void requestDangerousPermission(String permission, String message) {
		// Maps to SpilSdk.requestPermission with the permission and message unchanged.
		SpilSdk.getInstance(this).requestPermission(permission, message);
	}

	@Override
	public void claimToken(String token, String tokenType) {
		// Token and type pass unchanged to SpilSdk.claimToken.
		SpilSdk.getInstance(this).claimToken(token, tokenType);
	}

	@Override
	public String getLog() {
		LoggingUtil.v("Called SpilUnityActivity.getLog()");
		// Returns the SDK's log text as a single string.
		return SpilSdk.getInstance(this).getLog();
	}

	@Override
	public void clearLog() {
		LoggingUtil.v("Called SpilUnityActivity.clearLog()");
		// Forwards to SpilSdk.clearLog after logging the call.
		SpilSdk.getInstance(this).clearLog();
	}
}
