package com.ixdanix.spilsdk;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;

import com.ixdanix.spilsdk.ads.AdCallbacks;
import com.ixdanix.spilsdk.config.ConfigDataCallbacks;
import com.ixdanix.spilsdk.config.spil.SpilConfigManager;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.gamedata.SpilGameDataCallbacks;
import com.ixdanix.spilsdk.gamedata.SpilGameDataManager;
import com.ixdanix.spilsdk.gamestate.GameStateCallbacks;
import com.ixdanix.spilsdk.gamestate.GameStateManager;
import com.ixdanix.spilsdk.models.live.LiveEventOverview;
import com.ixdanix.spilsdk.models.playerdata.UserProfile;
import com.ixdanix.spilsdk.models.playerdata.inventory.Inventory;
import com.ixdanix.spilsdk.models.playerdata.wallet.Wallet;
import com.ixdanix.spilsdk.packages.SpilPackageManager;
import com.ixdanix.spilsdk.playerdata.PlayerDataCallbacks;
import com.ixdanix.spilsdk.playerdata.PlayerDataManager;
import com.ixdanix.spilsdk.reward.RewardCallbacks;
import com.ixdanix.spilsdk.utils.images.ImageLoadCallbacks;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.ixdanix.spilsdk.utils.permissions.PermissionBuilder;
import com.ixdanix.spilsdk.web.dailybonus.DailyBonusCallbacks;
import com.ixdanix.spilsdk.web.splashscreen.SplashScreenCallbacks;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The SDK as the game uses it. There is one instance; by default each kind of callback is sent to Unity, and the
 * Builder can replace them.
 */
public class SpilSdk extends SpilSdkBase {

	private static SpilSdk mInstance;
	private static boolean contextReset = false;

	private AdCallbacks adCallbacks = new AdCallbacks();
	private SpilGameDataCallbacks gameDataCallbacks = new SpilGameDataCallbacks();
	private PlayerDataCallbacks playerDataCallbacks = new PlayerDataCallbacks();
	private RewardCallbacks rewardCallbacks = new RewardCallbacks();
	private ConfigDataCallbacks configDataCallbacks = new ConfigDataCallbacks();
	private GameStateCallbacks gameStateCallbacks = new GameStateCallbacks();
	private SplashScreenCallbacks splashScreenCallbacks = new SplashScreenCallbacks();
	private DailyBonusCallbacks dailyBonusCallbacks = new DailyBonusCallbacks();

	private LiveEventOverview liveEventOverview = new LiveEventOverview();

	private SpilSdk(Context context) {

		super(context);
	}

	/**
	 * The first call creates the SDK with its context. Later calls keep that context, unless resetContext was called
	 * or onDestroy left the SDK without one: then the given context is taken.
	 */
	public static synchronized SpilSdk getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new SpilSdk(context);
		} else if (contextReset || SpilSdkBase.context == null) {
			SpilSdkBase.context = context;
		}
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

		if (responseEvent.getName() != null) {
			switch (responseEvent.getName()) {
				case "config":
					SpilConfigManager.getInstance(context).processConfig(responseEvent.getData());
					break;
				case "packages":
					SpilPackageManager.processPackages(context, responseEvent.getData());
					break;
				case "gameData":
					SpilGameDataManager.getInstance(context).processGameData(responseEvent.getData());
					break;
				case "liveEvent":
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

		UnityPlayer.UnitySendMessage("SpilSDK", targetId, message);
	}

	/**
	 * Tracks an event of that name that asks the backend for data; the backend's reply comes back through
	 * processResponseEvent.
	 */
	private void sendRequestEvent(String name) {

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

	@Override
	public void requestSplashScreen() {

		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void requestDailyBonus() {

		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void requestDynamicLinkApi() {

		throw new UnsupportedOperationException("issue 9");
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
	public void addCurrencyToWallet(int currencyId, int amount, String reason, String name, String category,
		String description) {

		PlayerDataManager.getInstance(context).updateWallet(currencyId, amount, reason, name, category, description);
	}

	@Override
	public void subtractCurrencyFromWallet(int currencyId, int amount, String reason, String name, String category,
		String description) {

		PlayerDataManager.getInstance(context).updateWallet(currencyId, -amount, reason, name, category, description);
	}

	@Override
	public void addItemToInventory(int itemId, int amount, String reason, String name, String category,
		String description) {

		PlayerDataManager.getInstance(context).updateInventoryWithItem(itemId, amount, name, reason, category,
			description, null);
	}

	@Override
	public void subtractItemFromInventory(int itemId, int amount, String reason, String name, String category,
		String description) {

		PlayerDataManager.getInstance(context).updateInventoryWithItem(itemId, -amount, name, reason, category,
			description, null);
	}

	@Override
	public void buyBundle(int bundleId, String priceAmount, String priceCurrencyCode, String desc, String title) {

		PlayerDataManager.getInstance(context).updateInventoryWithBundle(bundleId, priceAmount, priceCurrencyCode, desc,
			title);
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

	@Override
	public void registerDevice(String senderId) {

		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void enableNotifications() {

		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void disableNotifications() {

		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void scheduleLocalNotification(Date date, String message, String title, int campaignId) {

		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void showLocalNotification(String title, String message, int campaignId) {

		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void cancelLocalNotification(int campaignId) {

		throw new UnsupportedOperationException("issue 6");
	}

	@Override
	public void claimToken(String providerName, String tokenString) {

		throw new UnsupportedOperationException("issue 6");
	}

	/* Images */

	@Override
	public void requestImage(String imageName, int sdkView, String extension, ImageLoadCallbacks callback) {

		throw new UnsupportedOperationException("issue 7");
	}

	@Override
	public String getImagePath(String category) {

		throw new UnsupportedOperationException("issue 7");
	}

	@Override
	public Bitmap getBitmapImage(String imageName) {

		throw new UnsupportedOperationException("issue 7");
	}

	@Override
	public void preloadItemAndBundleImages() {

		throw new UnsupportedOperationException("issue 7");
	}

	@Override
	public void clearDiskCache() {

		throw new UnsupportedOperationException("issue 7");
	}

	/* Ads */

	public void requestAd(String provider, String adType, boolean forced) {

		throw new UnsupportedOperationException("issue 8");
	}

	public void startFyber(String appId, String token, Object listener) {

		throw new UnsupportedOperationException("issue 8");
	}

	public void setupChartBoost(String appId, String appSignature) {

		throw new UnsupportedOperationException("issue 8");
	}

	public void startDFP(String adUnitId, Object listener) {

		throw new UnsupportedOperationException("issue 8");
	}

	public void playVideo() {

		throw new UnsupportedOperationException("issue 8");
	}

	public void playMoreApps() {

		throw new UnsupportedOperationException("issue 8");
	}

	/* Web screens, Zendesk and Adjust */

	@Override
	public void showContactZendeskCenter() {

		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void showZendeskHelpCenter() {

		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void showZendeskWebViewHelpCenter(String locale) {

		throw new UnsupportedOperationException("issue 9");
	}

	public void startAdjust() {
		// TODO issue 9
	}
}
