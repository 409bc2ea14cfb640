package com.ixdanix.spilsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.ixdanix.spilsdk.activities.SpilSDKApplication;
import com.ixdanix.spilsdk.ads.AdCallbacks;
import com.ixdanix.spilsdk.ads.AdManager;
import com.ixdanix.spilsdk.config.ConfigDataCallbacks;
import com.ixdanix.spilsdk.config.spil.SpilConfigManager;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.gamedata.SpilGameDataCallbacks;
import com.ixdanix.spilsdk.gamedata.SpilGameDataManager;
import com.ixdanix.spilsdk.gamestate.GameStateCallbacks;
import com.ixdanix.spilsdk.models.gamedata.SpilGameData;
import com.ixdanix.spilsdk.models.gamedata.bundles.Bundle;
import com.ixdanix.spilsdk.models.gamedata.items.Item;
import com.ixdanix.spilsdk.gamestate.GameStateManager;
import com.ixdanix.spilsdk.models.live.LiveEventOverview;
import com.ixdanix.spilsdk.models.playerdata.UserProfile;
import com.ixdanix.spilsdk.models.playerdata.inventory.Inventory;
import com.ixdanix.spilsdk.models.playerdata.wallet.Wallet;
import com.ixdanix.spilsdk.packages.SpilPackageManager;
import com.ixdanix.spilsdk.playerdata.PlayerDataCallbacks;
import com.ixdanix.spilsdk.playerdata.PlayerDataManager;
import com.ixdanix.spilsdk.pushnotifications.NotificationManager;
import com.ixdanix.spilsdk.reward.RewardCallbacks;
import com.ixdanix.spilsdk.utils.images.ImageLoadCallbacks;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.ixdanix.spilsdk.utils.permissions.PermissionBuilder;
import com.ixdanix.spilsdk.web.WebViewActivity;
import com.ixdanix.spilsdk.web.dailybonus.DailyBonusCallbacks;
import com.ixdanix.spilsdk.web.splashscreen.SplashScreenCallbacks;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.unity3d.player.UnityPlayer;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.support.SupportActivity;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK as the game uses it. There is one instance; by default each kind of callback is sent to Unity, and the
 * Builder can replace them.
 */
public class SpilSdk extends SpilSdkBase {

	private static SpilSdk mInstance;
	/**
	 * Set by resetContext and consumed by the next getInstance.
	 */
	private static boolean contextReset = false;

	private AdCallbacks adCallbacks = new AdCallbacks();
	private SpilGameDataCallbacks gameDataCallbacks = new SpilGameDataCallbacks();
	private PlayerDataCallbacks playerDataCallbacks = new PlayerDataCallbacks();
	private RewardCallbacks rewardCallbacks = new RewardCallbacks();
	private ConfigDataCallbacks configDataCallbacks = new ConfigDataCallbacks();
	private GameStateCallbacks gameStateCallbacks = new GameStateCallbacks();
	private SplashScreenCallbacks splashScreenCallbacks = new SplashScreenCallbacks();
	private DailyBonusCallbacks dailyBonusCallbacks = new DailyBonusCallbacks();

	private boolean adjustStarted = false;
	private LiveEventOverview liveEventOverview = new LiveEventOverview();

	private SpilSdk(Context context) {

		super(context);
	}

	/**
	 * The first call creates the SDK with its context. Later calls keep that context, unless resetContext was called
	 * or onDestroy left the SDK without one: then the given context is taken. An Activity's call also takes it back
	 * from a context that is not an Activity, such as a receiver's while the game was in the background.
	 */
	public static synchronized SpilSdk getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new SpilSdk(context);
		} else if (contextReset || SpilSdkBase.context == null
			|| (context instanceof Activity && !(SpilSdkBase.context instanceof Activity))) {
			SpilSdkBase.context = context;
		}
		// The flag is cleared on every call, including the first, so a resetContext made before
		// the SDK exists has no later effect.
		contextReset = false;
		return mInstance;
	}

	/**
	 * Makes the next getInstance take its context.
	 */
	public static synchronized void resetContext() {

		contextReset = true;
	}

	/* Callbacks */

	public AdCallbacks getAdCallbacks() {

		return adCallbacks;
	}

	public void setAdCallbacks(AdCallbacks adCallbacks) {

		this.adCallbacks = adCallbacks;
	}

	public SpilGameDataCallbacks getGameDataCallbacks() {

		return gameDataCallbacks;
	}

	public void setGameDataCallbacks(SpilGameDataCallbacks gameDataCallbacks) {

		this.gameDataCallbacks = gameDataCallbacks;
	}

	public PlayerDataCallbacks getPlayerDataCallbacks() {

		return playerDataCallbacks;
	}

	public void setPlayerDataCallbacks(PlayerDataCallbacks playerDataCallbacks) {

		this.playerDataCallbacks = playerDataCallbacks;
	}

	public RewardCallbacks getRewardCallbacks() {

		return rewardCallbacks;
	}

	public void setRewardCallbacks(RewardCallbacks rewardCallbacks) {

		this.rewardCallbacks = rewardCallbacks;
	}

	public ConfigDataCallbacks getConfigDataCallbacks() {

		return configDataCallbacks;
	}

	public void setConfigDataCallbacks(ConfigDataCallbacks configDataCallbacks) {

		this.configDataCallbacks = configDataCallbacks;
	}

	public GameStateCallbacks getGameStateCallbacks() {

		return gameStateCallbacks;
	}

	public void setGameStateCallbacks(GameStateCallbacks gameStateCallbacks) {

		this.gameStateCallbacks = gameStateCallbacks;
	}

	public SplashScreenCallbacks getSplashScreenCallbacks() {

		return splashScreenCallbacks;
	}

	public void setSplashScreenCallbacks(SplashScreenCallbacks splashScreenCallbacks) {

		this.splashScreenCallbacks = splashScreenCallbacks;
	}

	public DailyBonusCallbacks getDailyBonusCallbacks() {

		return dailyBonusCallbacks;
	}

	public void setDailyBonusCallbacks(DailyBonusCallbacks dailyBonusCallbacks) {

		this.dailyBonusCallbacks = dailyBonusCallbacks;
	}

	/* Events */

	/**
	 * Tracks an event of that name with the object's entries as its custom data.
	 */
	public void trackSpecialEvent(String eventName, JSONObject parameters) {

		Event event = new Event();
		event.setName(eventName);

		// parameters must not be null. An empty object gives an event with no custom data, and
		// values keep the type opt returns.
		Iterator<String> keys = parameters.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			event.addCustomData(key, parameters.opt(key));
		}

		trackEvent(event, null);
	}

	/**
	 * Hands the reply to the part of the SDK that it is for, then to the listener of the tracked event and to the
	 * global listener.
	 */
	@Override
	public void processResponseEvent(ResponseEvent responseEvent, String eventHashMapKey) {

		LoggingUtil.v("Called SpilSdk.processResponseEvent(ResponseEvent responseEvent, String eventHashMapKey)");

		// A switch on a null String would throw, so an unnamed reply skips the routing but still
		// reaches the listeners below.
		if (responseEvent.getName() != null) {
			switch (responseEvent.getName()) {
				case "config":
					SpilConfigManager.getInstance(context).processConfig(responseEvent.getData());
					break;
				case "advertisement":
					AdManager.getInstance(context).processAdvertisementInit(responseEvent.getData());
					break;
				case "reward":
					rewardCallbacks.sendTokenRewards(responseEvent.getData().toString());
					break;
				case "splashscreen":
					if (responseEvent.getData().has("url")) {
						WebViewActivity.show(context, responseEvent.getData().optString("url"),
							WebViewActivity.SPLASH_SCREEN);
					} else {
						splashScreenCallbacks.splashScreenNotAvailable();
					}
					break;
				case "dailybonus":
					if (responseEvent.getData().has("url")) {
						WebViewActivity.show(context, responseEvent.getData().optString("url"),
							WebViewActivity.DAILY_BONUS);
					} else {
						dailyBonusCallbacks.dailyBonusNotAvailable();
					}
					break;
				case "packages":
					SpilPackageManager.processPackages(context, responseEvent.getData());
					break;
				case "gameData":
					SpilGameDataManager.getInstance(context).processGameData(responseEvent.getData());
					break;
				case "liveEvent":
					// Each reply replaces all three values: a missing date gives 0, and a missing
					// config gives null.
					liveEventOverview.setStartDate(responseEvent.getData().optLong("startDate"));
					liveEventOverview.setEndDate(responseEvent.getData().optLong("endDate"));
					liveEventOverview.setLiveEventConfig(responseEvent.getData().optJSONObject("config"));
					break;
				case "serverTime":
					sendDataToUnity("ServerTime", responseEvent.getData().toString());
					break;
				case "playerData":
					// The reply to requestPlayerData is the first data, the reply to an update event an update.
					JSONObject playerData = responseEvent.getData();
					// A reply without a wallet or inventory hands null for that part to the player
					// data manager.
					Wallet wallet = playerData.has("wallet")
						? getGson().fromJson(playerData.optJSONObject("wallet").toString(), Wallet.class) : null;
					Inventory inventory = playerData.has("inventory")
						? getGson().fromJson(playerData.optJSONObject("inventory").toString(), Inventory.class) : null;
					if ("update".equals(responseEvent.getAction())) {
						PlayerDataManager.getInstance(context).processPlayerDataUpdate(wallet, inventory);
					} else {
						PlayerDataManager.getInstance(context).processPlayerDataInit(wallet, inventory);
					}
					break;
				case "gameState":
					GameStateManager.getInstance(context).processGameState(responseEvent.getData());
					break;
				case "otherUsersGameState":
					gameStateCallbacks.otherUsersGameStateLoaded(responseEvent.getData().toString());
					break;
			}
		}

		// Removing the listener means each tracked event's listener hears at most one reply. The
		// global listener hears every reply, after that one.
		EventActionListener listener = actionListenerList.remove(eventHashMapKey);
		if (listener != null) {
			listener.onResponse(responseEvent);
		}
		if (globalEventActionListener != null) {
			globalEventActionListener.onResponse(responseEvent);
		}
	}

	@Override
	public void sendDataToUnity(String targetId, String message) {

		// UnitySendMessage calls the method named by targetId on Unity's object "SpilSDK", with
		// the message as its one string argument.
		UnityPlayer.UnitySendMessage("SpilSDK", targetId, message);
	}

	/**
	 * Tracks an event of that name that asks the backend for data; the backend's reply comes back through
	 * processResponseEvent.
	 */
	private void sendRequestEvent(String name) {

		// The event carries no custom data; its name alone tells the backend what is asked for.
		Event event = new Event();
		event.setName(name);
		trackEvent(event, null);
	}

	/* Requests */

	@Override
	public void requestAdvertisementInit() {

		if (settings.isAdvertisementInitRequest()) {
			sendRequestEvent("advertisementInit");
		}
	}

	@Override
	public void requestConfig() {

		if (settings.isConfigRequest()) {
			sendRequestEvent("requestConfig");
		}
	}

	@Override
	public void requestPackages() {

		if (settings.isPackagesRequest()) {
			sendRequestEvent("requestPackages");
		}
	}

	@Override
	public void requestGameData() {

		if (settings.isGameDataRequest()) {
			sendRequestEvent("requestGameData");
		}
	}

	@Override
	public void requestPlayerData() {

		if (settings.isPlayerDataRequest()) {
			// Player data goes through PlayerDataManager instead of a plain request event, and its
			// reply returns as "playerData".
			PlayerDataManager.getInstance(context).requestPlayerData();
		}
	}

	@Override
	public void requestGameState() {

		if (settings.isGameStateRequest()) {
			sendRequestEvent("requestGameState");
		}
	}

	@Override
	public void requestLiveEvent() {

		// Unlike the requests above, this one and requestServerTime are not gated by a setting.
		sendRequestEvent("requestLiveEvent");
	}

	@Override
	public void requestServerTime() {

		sendRequestEvent("requestServerTime");
	}

	@Override
	public void requestOtherUsersGameState(String userId, String provider) {

		GameStateManager.getInstance(context).requestOtherUsersGameState(userId, provider);
	}

	/**
	 * The backend's reply "splashscreen" holds the address of the page to show, or no address when there is none.
	 */
	@Override
	public void requestSplashScreen() {

		sendRequestEvent("requestSplashScreen");
	}

	/**
	 * The backend's reply "dailybonus" holds the address of the page to show, or no address when there is none.
	 */
	@Override
	public void requestDailyBonus() {

		sendRequestEvent("requestDailyBonus");
	}

	/**
	 * Tracks the link that opened the game's activity, if it was opened by one.
	 */
	@Override
	public void requestDynamicLinkApi() {

		// Needs the context to be an Activity; with any other context the cast fails.
		Uri deepLink = FirebaseDynamicLinks.getDynamicLink(((Activity) context).getIntent());
		if (deepLink != null) {
			Event event = new Event();
			event.setName("dynamicLink");
			event.addCustomData("deepLink", deepLink.toString());
			trackEvent(event, null);
		}
	}

	/* Permissions */

	@Override
	public void requestAllDangerousPermissions() {

		requestAllDangerousPermissions(false);
	}

	/**
	 * The dangerous permission that the SDK uses is storage, which the shared user id waits for.
	 */
	@Override
	public void requestAllDangerousPermissions(boolean setRationale) {

		// Storage is the only permission asked for, and with no callback.
		requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, null, setRationale);
	}

	@Override
	public void requestPermission(String permission, String callback) {

		requestPermission(permission, callback, false);
	}

	@Override
	public void requestPermission(String permission, String callback, boolean setRationale) {

		PermissionBuilder.getInstance().requestPermission(permission, callback, setRationale);
	}

	/* Config and game data */

	@Override
	public String getConfigAll() {

		return SpilConfigManager.getInstance(context).getConfigAll();
	}

	@Override
	public String getConfigValue(String category) {

		return SpilConfigManager.getInstance(context).getConfigValue(category);
	}

	@Override
	public String getSpilGameData() {

		return SpilGameDataManager.getInstance(context).getSpilGameData();
	}

	@Override
	public String getAllPackages() {

		return SpilPackageManager.getAllPackages(context);
	}

	@Override
	public String getPackage(String category) {

		return SpilPackageManager.getPackage(context, category);
	}

	@Override
	public String getPromotion(String promotionId) {

		return SpilPackageManager.getPromotion(context, promotionId);
	}

	/**
	 * The live event is the one of the backend's last reply to requestLiveEvent; before that its config is empty and
	 * its dates are 0.
	 */
	@Override
	public String getLiveEventConfig() {

		JSONObject config = liveEventOverview.getLiveEventConfig();
		// Null until a reply has come, or when the last reply held no config object.
		return config != null ? config.toString() : null;
	}

	@Override
	public long getLiveEventEndDate() {

		return liveEventOverview.getEndDate();
	}

	@Override
	public long getLiveEventStartDate() {

		return liveEventOverview.getStartDate();
	}

	/* Player data and game state */

	@Override
	public String getWallet() {

		return PlayerDataManager.getInstance(context).getWallet();
	}

	@Override
	public String getInventory() {

		return PlayerDataManager.getInstance(context).getInventory();
	}

	@Override
	public void addCurrencyToWallet(int currencyId, int amount, String reason, String location, String details,
		String receiptId) {

		PlayerDataManager.getInstance(context).updateWallet(currencyId, amount, reason, location, details, receiptId);
	}

	@Override
	public void subtractCurrencyFromWallet(int currencyId, int amount, String reason, String location, String details,
		String receiptId) {

		// The amount is negated, e.g. 25 becomes -25, and a negative amount therefore adds.
		// Integer.MIN_VALUE negates to itself.
		PlayerDataManager.getInstance(context).updateWallet(currencyId, -amount, reason, location, details, receiptId);
	}

	@Override
	public void addItemToInventory(int itemId, int amount, String reason, String location, String details,
		String receiptId) {

		PlayerDataManager.getInstance(context).updateInventoryWithItem(itemId, amount, location, reason, details,
			receiptId, null);
	}

	@Override
	public void subtractItemFromInventory(int itemId, int amount, String reason, String location, String details,
		String receiptId) {

		// The amount is negated as in subtractCurrencyFromWallet; Integer.MIN_VALUE stays
		// negative.
		PlayerDataManager.getInstance(context).updateInventoryWithItem(itemId, -amount, location, reason, details,
			receiptId, null);
	}

	@Override
	public void buyBundle(int bundleId, String reason, String location, String details, String receiptId) {

		PlayerDataManager.getInstance(context).updateInventoryWithBundle(bundleId, reason, location, details,
			receiptId);
	}

	@Override
	public void resetWallet() {

		PlayerDataManager.getInstance(context).resetWallet();
	}

	@Override
	public void resetInventory() {

		PlayerDataManager.getInstance(context).resetInventory();
	}

	@Override
	public void resetPlayerData() {

		PlayerDataManager.getInstance(context).resetPlayerData();
	}

	@Override
	public void updatePlayerData() {

		PlayerDataManager.getInstance(context).pullPlayerDataChanges();
	}

	@Override
	public String getUserProfile() {

		return getGson().toJson(PlayerDataManager.getInstance(context).getUserProfile());
	}

	@Override
	public void updateUserProfile(UserProfile externalUserProfile) {

		PlayerDataManager.getInstance(context).updateUserProfile(externalUserProfile);
	}

	@Override
	public void setUserId(String userId, String provider) {

		// Only the id and the provider change; the rest of the profile is sent back as it was.
		UserProfile userProfile = PlayerDataManager.getInstance(context).getUserProfile();
		userProfile.setUserID(userId);
		userProfile.setProvider(provider);
		PlayerDataManager.getInstance(context).updateUserProfile(userProfile);
	}

	@Override
	public String getUserId() {

		return PlayerDataManager.getInstance(context).getUserProfile().getUserID();
	}

	@Override
	public String getUserProvider() {

		return PlayerDataManager.getInstance(context).getUserProfile().getProvider();
	}

	@Override
	public void setPrivateGameState(String data, EventActionListener listener) {

		GameStateManager.getInstance(context).setGameState(GameStateManager.PRIVATE, data, listener);
	}

	@Override
	public void setPublicGameState(String data, EventActionListener listener) {

		GameStateManager.getInstance(context).setGameState(GameStateManager.PUBLIC, data, listener);
	}

	@Override
	public String getPrivateGameState() {

		return GameStateManager.getInstance(context).getGameState(GameStateManager.PRIVATE);
	}

	@Override
	public String getPublicGameState() {

		return GameStateManager.getInstance(context).getGameState(GameStateManager.PUBLIC);
	}

	/* Notifications and rewards */

	/**
	 * Gets this device's registration id from the push service, keeps it for the events' gcmId and tells the
	 * backend.
	 */
	@Override
	public void registerDevice(String senderId) {

		// The id is stored before the event is tracked, so this very event already carries it as
		// its gcmId.
		getStorageUtil().putString("spilGCMID", GoogleCloudMessaging.getInstance(context).register(senderId));

		Event event = new Event();
		event.setName("registerDevice");
		trackEvent(event, null);
	}

	@Override
	public void enableNotifications() {

		NotificationManager.enableNotifications(context);
	}

	@Override
	public void disableNotifications() {

		NotificationManager.disableNotifications(context);
	}

	@Override
	public void scheduleLocalNotification(Date date, String message, String title, int campaignId) {

		NotificationManager.scheduleLocalNotification(date, context, title, message, campaignId);
	}

	/**
	 * Shows the notification now, with the campaign id as notification id and a new unique id for tracking, as a
	 * scheduled one gets.
	 */
	@Override
	public void showLocalNotification(String title, String message, int campaignId) {

		NotificationManager.showLocalNotification(context, title, message, UUID.randomUUID().toString(), campaignId);
	}

	@Override
	public void cancelLocalNotification(int campaignId) {

		NotificationManager.cancelLocalNotification(context, campaignId);
	}

	/**
	 * Sends the token to the backend; the reward it answers with reaches the RewardCallbacks.
	 */
	@Override
	public void claimToken(String token, String tokenType) {

		Event event = new Event();
		event.setName("claimToken");
		event.addCustomData("token", token);
		event.addCustomData("tokenType", tokenType);
		trackEvent(event, null);
	}

	/* Images */

	/**
	 * Downloads the image at the URL into the image loader's disk cache. The cached file's path, or the loader's reason
	 * of a failure, goes to the callback, or with none to Unity with the id and type the image was requested with.
	 */
	@Override
	public void requestImage(String imageName, final int sdkView, final String extension,
		final ImageLoadCallbacks callback) {

		ImageLoader.getInstance().loadImage(imageName, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				String localPath = getImagePath(imageUri);
				if (callback != null) {
					callback.ImageLoadSuccess(localPath, sdkView, extension);
				} else {
					// Unity gets e.g. {"localPath":"...","id":7,"type":"item"} for item 7;
					// localPath is null if the file has already left the cache.
					sendImageToUnity("ImageLoadSuccess", "localPath", localPath, sdkView, extension);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				// The name of the failure type, e.g. "IO_ERROR".
				String reason = failReason.getType().name();
				if (callback != null) {
					callback.ImageLoadFailed(reason, sdkView, extension);
				} else {
					sendImageToUnity("ImageLoadFailed", "error", reason, sdkView, extension);
				}
			}
		});
	}

	private void sendImageToUnity(String method, String key, String value, int id, String type) {

		try {
			JSONObject image = new JSONObject();
			image.put(key, value);
			image.put("id", id);
			image.put("type", type);
			sendDataToUnity(method, image.toString());
		} catch (JSONException | NoClassDefFoundError e) {
			LoggingUtil.v("You need to register the ImageLoadCallbacks in order to receive information or something went wrong with Unity");
		}
	}

	/**
	 * @return the path of the URL's file in the disk cache, or null when it is not cached
	 */
	@Override
	public String getImagePath(String imageUrl) {

		File image = DiskCacheUtils.findInCache(imageUrl, ImageLoader.getInstance().getDiskCache());
		return image != null ? image.getPath() : null;
	}

	@Override
	public Bitmap getBitmapImage(String imageName) {

		String imagePath = getImagePath(imageName);
		return imagePath != null ? BitmapFactory.decodeFile(imagePath) : null;
	}

	/**
	 * Requests the image of every item and bundle of the game data that has one, as type "item" or "bundle".
	 */
	@Override
	public void preloadItemAndBundleImages() {

		SpilGameData gameData = SpilGameDataManager.getInstance(context).getGameData();
		// Before any game data exists, no image is requested.
		if (gameData == null) {
			return;
		}
		// The callback is null, so each result goes to Unity with the item or bundle id and its
		// type.
		for (Item item : gameData.getItems()) {
			if (item.getImageUrl() != null) {
				requestImage(item.getImageUrl(), item.getId(), "item", null);
			}
		}
		for (Bundle bundle : gameData.getBundles()) {
			if (bundle.getImageUrl() != null) {
				requestImage(bundle.getImageUrl(), bundle.getId(), "bundle", null);
			}
		}
	}

	@Override
	public void clearDiskCache() {

		ImageLoader.getInstance().clearDiskCache();
	}

	/* Ads */

	public void requestAd(String provider, String adType, boolean forced) {

		AdManager.getInstance(context).requestAd(provider, adType);
	}

	public void startFyber(String appId, String token, Object listener) {

		AdManager.getInstance(context).startFyber(appId, token);
	}

	public void setupChartBoost(String appId, String appSignature) {

		AdManager.getInstance(context).setupChartBoost(appId, appSignature);
	}

	public void startDFP(String adUnitId, Object listener) {

		AdManager.getInstance(context).startDFP(adUnitId);
	}

	public void playVideo() {

		AdManager.getInstance(context).playVideo();
	}

	public void playMoreApps() {

		AdManager.getInstance(context).playMoreApps();
	}

	/* Web screens, Zendesk and Adjust */

	@Override
	public void showContactZendeskCenter() {

		context.startActivity(new Intent(context, ContactZendeskActivity.class));
	}

	@Override
	public void showZendeskHelpCenter() {

		context.startActivity(new Intent(context, SupportActivity.class));
	}

	/**
	 * The help center's web pages for the locale, e.g. "en-us", at the config's Zendesk subdomain.
	 */
	@Override
	public void showZendeskWebViewHelpCenter(String locale) {

		String subdomain = SpilConfigManager.getInstance(context).getZendesk().getSubdomain();
		WebViewActivity.show(context, "https://" + subdomain + ".zendesk.com/hc/" + locale, null);
	}

	/**
	 * Starts Adjust with the config's app token, and lets it hear of each activity's resume and pause. It is called at
	 * the Application's start, when the permission question is answered and in onCreate below M: only the first call
	 * starts it.
	 */
	public void startAdjust() {

		// Only a successful start sets the flag; a call that fails for lack of an app token leaves
		// it false, so a later call tries again.
		if (adjustStarted) {
			return;
		}

		com.ixdanix.spilsdk.models.config.Adjust adjust = SpilConfigManager.getInstance(context).getAdjust();
		if (adjust == null || adjust.getAppToken().isEmpty()) {
			LoggingUtil.e("Spil Adjust Module initialisation failed! Please make sure you include the 'appToken' in the 'defaultGameConfig.json' file");
			return;
		}

		Adjust.onCreate(context, adjust.getAppToken());
		((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
			new SpilSDKApplication.AdjustLifecycleCallbacks());
		// The flag is set only after Adjust has started and the lifecycle callbacks are registered
		// on the application, which covers every activity.
		adjustStarted = true;
	}
}
