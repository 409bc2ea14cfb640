package com.ixdanix.spilsdk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.github.airk.trigger.Trigger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixdanix.spilsdk.ads.AdCallbacks;
import com.ixdanix.spilsdk.config.ConfigDataCallbacks;
import com.ixdanix.spilsdk.config.spil.SpilConfigManager;
import com.ixdanix.spilsdk.events.DefaultEvents;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.internal.HeartbeatEvent;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.gamedata.SpilGameDataCallbacks;
import com.ixdanix.spilsdk.gamestate.GameStateCallbacks;
import com.ixdanix.spilsdk.models.playerdata.UserProfile;
import com.ixdanix.spilsdk.playerdata.PlayerDataCallbacks;
import com.ixdanix.spilsdk.playerdata.PlayerDataManager;
import com.ixdanix.spilsdk.reward.RewardCallbacks;
import com.ixdanix.spilsdk.sender.DataSenderJob;
import com.ixdanix.spilsdk.utils.IAP.IAPUtil;
import com.ixdanix.spilsdk.utils.device.DeviceUtil;
import com.ixdanix.spilsdk.utils.gcm.GCMUtils;
import com.ixdanix.spilsdk.utils.images.ImageLoadCallbacks;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.ixdanix.spilsdk.utils.other.LimitedSizeQueue;
import com.ixdanix.spilsdk.utils.permissions.PermissionBuilder;
import com.ixdanix.spilsdk.utils.session.SessionUtil;
import com.ixdanix.spilsdk.utils.storage.StorageUtil;
import com.ixdanix.spilsdk.utils.userid.UserIDGenerator;
import com.ixdanix.spilsdk.web.dailybonus.DailyBonusCallbacks;
import com.ixdanix.spilsdk.web.splashscreen.SplashScreenCallbacks;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This base class only implements basic functions for the SDK. This allows for a different SpilSdk implementation in
 * other frameworks (Unity) without having a lot of overrides just because some features are not available.
 *
 * When using this base class SpilSDK also only supports a limited amount of APIs including: Tracking general SDK events
 * Tracking IAP events Basic server communication to retrieve config and packages.
 */
public abstract class SpilSdkBase {

	private static LimitedSizeQueue<Event> recentIAPEvents;
	private StorageUtil storageUtil;
	private static SpilEnvironment ENVIRONMENT = SpilEnvironment.PRODUCTION;

	public static SpilSdkSettings settings;
	public LinkedHashMap<String, EventActionListener> actionListenerList = new LinkedHashMap<>();
	public static Context context;

	private Handler handler;
	private Runnable runnable;
	private Gson gson;
	private Trigger trigger;
	private List<Object[]> queuedEvents = new ArrayList<>();
	private static boolean isAppRunning;
	public static boolean started = false;
	public static boolean writeExternalPermissionAsked = false;
	public DefaultEvents DefaultEvents;
	public EventActionListener globalEventActionListener;

	private static LimitedSizeQueue<Event> recentSentEvents;
	private static ArrayList<Event> persistenceEventDataList;

	/**
	 * Constructor used for extended constructors.
	 */
	SpilSdkBase() {

		// Left empty on purpose.
	}

	/**
	 * Class constructor used to initialize the core of the SDK
	 *
	 * @param context
	 * 		Context object reference.
	 */
	SpilSdkBase(Context context) {

		LoggingUtil.v("Called SpilSdkBase.Constructor(Context context)");
		// context is static, so it is shared by every instance, and each new construction replaces
		// it.
		this.context = context;

		// Settings are shared statically with Builder, and whichever of them runs first creates
		// them. Values set earlier through the Builder are kept.
		if (settings == null) {
			settings = new SpilSdkSettings();
		}

		handler = new Handler(Looper.getMainLooper());
		trigger = Trigger.getInstance(context);
		storageUtil = StorageUtil.getInstance(context);
		gson = new Gson();
		DefaultEvents = new DefaultEvents(context);
		// The recent and persisted event lists are restored from storage before anything is
		// tracked. onPause writes them back.
		recentSentEvents = retrieveRecentEvents();
		persistenceEventDataList = retrievePersistenceEvents();
		// The IAP queue is not restored, so it starts empty with a capacity of 50 on every
		// construction.
		recentIAPEvents = new LimitedSizeQueue<>(50);
	}

	/**
	 * Method called to modify the event that will be stored in the database and sent to the server. This method
	 * also adds general parameters to the events that are required for every event.
	 *
	 * @param event
	 * 		Event object reference to the event that will be tracked.
	 *
	 * @return Updated event object containing all the information.
	 */
	private Event addDefaultParameters(Event event) {

		event.addData("uid", UserIDGenerator.getSharedUID(context));
		event.addData("gcmId", GCMUtils.getGCMID(context));

		String locale;
		// From API 24 (N) the configuration holds a list of locales, and the first one is used.
		// Older versions only have the single, deprecated locale field.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = context.getResources().getConfiguration().getLocales().get(0).toString();
		} else {
			locale = context.getResources().getConfiguration().locale.toString();
		}
		event.addData("locale", locale);

		// If the package info cannot be found, appVersion is simply left out of the event.
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			event.addData("appVersion", version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		event.addData("apiVersion", "2.3.1");

		// Plugin name and version
		String pluginName = getStorageUtil().getString("pluginName", null);
		String pluginVersion = getStorageUtil().getString("pluginVersion", null);
		// The plugin fields are added only when both values have been stored through
		// setPluginInformation.
		if (pluginName != null && pluginVersion != null) {
			event.addData("pluginName", pluginName);
			event.addData("pluginVersion", pluginVersion);
		}

		event.addData("os", "Android");
		event.addData("osVersion", Build.VERSION.RELEASE);
		event.addData("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
		event.addData("packageName", getApplicationPackageName());

		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		// This is the total offset from UTC in milliseconds, standard offset plus daylight saving.
		// Dividing by 60000 turns it into minutes: UTC+2 in summer is 3600000 + 3600000 = 7200000
		// ms, which gives 120.
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		int timeZoneOffSet = offset / (60 * 1000);

		event.addData("timezoneOffset", timeZoneOffSet + "");
		event.addData("tto", SessionUtil.getTotalTimeOpen(context));
		event.addData("sessionId", SessionUtil.getSessionId(context));
		event.addData("sessionDuration", SessionUtil.getSessionTime());

		String googleAdvertisingId = SpilConfigManager.getInstance(context).getGoogleAdvertisingId();
		// The Android id is sent only when there is no Google advertising id, so an event carries
		// one of the two, never both.
		if (googleAdvertisingId != null) {
			event.addData("googleAdvertisingId", googleAdvertisingId);
		} else {
			event.addData("androidId", SpilConfigManager.getInstance(context).getAndroidId());
		}

		if (PlayerDataManager.getInstance(context).getUserProfile() != null) {
			String provider = PlayerDataManager.getInstance(context).getUserProfile().getProvider();
			String externalUserId = PlayerDataManager.getInstance(context).getUserProfile().getUserID();
			// externalUserId is a nested JSON object, and it is added only when the profile has
			// both a provider and a user id.
			if (provider != null && externalUserId != null) {
				try {
					JSONObject outerJson = new JSONObject();
					outerJson.put("provider", provider);
					outerJson.put("userId", externalUserId);
					event.addData("externalUserId", outerJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return event;
	}

	/**
	 * Method used to add a single event to the persistence event data list. This list is used to store all events when
	 * the SDK is put in the background.
	 *
	 * @param event
	 * 		Event object that contains the event that needs to be added.
	 */
	public synchronized void addToPersistenceEventDataList(Event event) {

		getPersistenceEventDataList().add(event);
	}

	/**
	 * Method used to add a single event to the recently sent events list. This list is used to store recently sent
	 * events so they can be seen directly in the developer panel.
	 *
	 * @param event
	 * 		Event object that contains the event that needs to be added.
	 */
	public synchronized void addToRecentSentEvents(Event event) {

		getRecentSentEvents().add(event);
	}

	/**
	 * Method called to clear the active log list.
	 */
	public void clearLog() {

		LoggingUtil.v("Called SpilSdkBase.clearLog()");
		LoggingUtil.clearLog();
	}

	/**
	 * Method used to clear the event list that is used to store all events while the SDK is in the background.
	 */
	public synchronized void clearPersistenceEventDataList() {

		getPersistenceEventDataList().clear();
	}

	/**
	 * Method used to get the label of the first running process that belongs to an installed application.
	 *
	 * @return String object containing the application label, or null if none was found.
	 */
	public String getAppName() {

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The first running process whose name resolves to an installed application supplies the
		// label. Processes that fail to resolve are skipped, and null comes back if none match.
		Iterator<ActivityManager.RunningAppProcessInfo> it = am.getRunningAppProcesses().iterator();
		PackageManager pm = context.getPackageManager();

		while (it.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = it.next();
			try {
				CharSequence label = pm.getApplicationLabel(
					pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
				return label.toString();
			} catch (Exception e) {
				// Process does not map to an installed application, try the next one.
			}
		}

		return null;
	}

	/**
	 * Method used to get the application package name. The name is stored on first use.
	 *
	 * @return String object containing the package name, or an empty string if no context is available.
	 */
	public String getApplicationPackageName() {

		// The stored name wins over the context, so once it is stored it keeps being returned even
		// after onDestroy has cleared the context.
		if (getStorageUtil().getString("SpilApplicationPackageName", null) != null) {
			return getStorageUtil().getString("SpilApplicationPackageName", null);
		} else if (context == null) {
			// An empty string, rather than null, comes back when nothing is stored and there is no
			// context.
			return "";
		} else {
			setApplicationPackageName(context.getPackageName());
			return context.getPackageName();
		}
	}

	/**
	 * Method used to get the current environment.
	 *
	 * @return SpilEnvironment object containing the current environment.
	 */
	public SpilEnvironment getEnvironment() {

		return ENVIRONMENT;
	}

	/**
	 * Method used to get the Gson object used for conversions. This makes it possible to access from the SDK without
	 * having to create a new object.
	 *
	 * @return Gson object containing the reference to this object.
	 */
	public Gson getGson() {

		return gson;
	}

	/**
	 * Method used to get the current log.
	 *
	 * @return Current log as a String.
	 */
	public String getLog() {

		LoggingUtil.v("Called SpilSdkBase.getLog()");
		return LoggingUtil.getLog();
	}

	/**
	 * Method used to get the persistence event list.
	 *
	 * @return List object containing the persistence events list.
	 */
	public synchronized ArrayList<Event> getPersistenceEventDataList() {

		return persistenceEventDataList;
	}

	/**
	 * Method used to get the recently sent events. Used inside the developer view.
	 *
	 * @return List object containing a list of recently sent events.
	 */
	public synchronized LimitedSizeQueue<Event> getRecentSentEvents() {

		return recentSentEvents;
	}

	/**
	 * Method used to get the Spil Unique User ID.
	 *
	 * @return String object containing the Spil Unique User ID.
	 */
	public String getSpilUID() {

		LoggingUtil.v("Called SpilSdkBase.getSpilUID()");
		return UserIDGenerator.getSharedUID(context);
	}

	/**
	 * Method used to get a handle for a storageUtil which could be used to store or retrieve persistence data.
	 *
	 * @return An object reference to the storage util.
	 */
	public StorageUtil getStorageUtil() {

		// The util is created lazily here because the no-argument constructor leaves storageUtil
		// unset.
		if (storageUtil == null) {
			this.storageUtil = StorageUtil.getInstance(context);
			return storageUtil;
		}
		return storageUtil;
	}

	/**
	 * Method used to initialize IAP utilities to track purchases using the Google Play SDK.
	 */
	public void initIAP() {

		IAPUtil.initIAP(context);
	}

	/**
	 * Method determines if an event name is valid. We only allow [a-z][A-Z][0-9][_-] characters in the event name.
	 *
	 * @param name
	 * 		String that should be checked.
	 *
	 * @return Boolean value determining if alpha numeric.
	 */
	public boolean isAlphaNumeric(String name) {

		// An empty string matches as well. A null name throws NullPointerException, and inside
		// trackEvent that is caught and printed.
		return name.matches("^[a-zA-Z0-9_-]*$");
	}

	/**
	 * Method checks if the application is currently running.
	 *
	 * @return Boolean value based on if the application is currently running or not.
	 */
	public boolean isAppRunning() {

		LoggingUtil.v("Called SpilSdkBase.isAppRunning()");
		return isAppRunning;
	}

	/**
	 * Method which checks if there either is a wifi or mobile data connection in case events should be sent to the
	 * server directly.
	 *
	 * @return Boolean value based on if there is an internet connection or not.
	 */
	public boolean isInternetAvailable() {

		// A NullPointerException here, for example when the context is null after onDestroy, is
		// reported as no connection.
		try {
			ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
				return true;
			} else {
				return false;
			}
		} catch (NullPointerException ex) {
		}

		return false;
	}

	/**
	 * Method should be called whenever the 'back' button is being touched.
	 *
	 * @see SpilSdkAppCompat
	 * @see SpilSdkFragment
	 */
	public void onBackPressed() {

		LoggingUtil.v("Called SpilSdkBase.onBackPressed()");
	}

	/**
	 * Method called when the SpilSdk object is created.
	 */
	public void onCreate() {

		LoggingUtil.v("Called SpilSdkBase.onCreate()");
		PermissionBuilder.getInstance().setActivity(context);
		requestAdvertisementInit();
		requestConfig();
		requestPackages();
		// This runs after the requests because it may require permissions, and it has to stay last
		// among them.
		DeviceUtil.reportAppStatus(context); // Keep this at the bottom for now since it may require permissions.

		initIAP();

		// Below API 23 there are no runtime permissions, so storage access can be treated as already checked.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			SpilConfigManager.getInstance(context).setCheckedForFilePermission(context, true);
			SpilConfigManager.getInstance(context).setDebugModeEnabled(context);
			SpilSdk.getInstance(context).startAdjust();
		}
	}

	/**
	 * Method called when the SpilSdkActivity or SpilSdkAppCompatActivity has an onDestroy call.
	 *
	 * @see SpilSdkAppCompat
	 * @see SpilSdkFragment
	 */
	public void onDestroy() {

		LoggingUtil.v("Called SpilSdkBase.onDestroy()");
		// Clearing the shared static context affects every instance. Any later call that needs a
		// context will fail until a constructor sets one again.
		this.context = null;
	}

	/**
	 * Method called when the SpilSdkActivity or SpilSdkAppCompatActivity has an onPause call. For example, when this
	 * activity is called to the background.
	 *
	 * @see SpilSdkAppCompat
	 * @see SpilSdkFragment
	 */
	public void onPause() {

		LoggingUtil.v("Called SpilSdkBase.onPause()");
		// The session is stopped first so that the sessionStop event is tracked before the lists
		// are written to storage.
		reportActivityStop();

		// Save our core data to be retrieved after app is done quitting.
		savePersistenceEvents();
		saveRecentEvents();
	}

	/**
	 * Method used to process the permission request.
	 *
	 * @param requestCode
	 * 		int value for checking permission.
	 * @param permissions
	 * 		String array containing all the permissions.
	 * @param grantResults
	 * 		int array with the grant results.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		LoggingUtil
			.v("Called SpilSdkBase.onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)");
		PermissionBuilder.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);

		// A result that includes WRITE_EXTERNAL_STORAGE marks the question as asked, whether it
		// was granted or not. It then replays queued events and runs the same setup that onCreate
		// runs below M.
		for (String string : permissions) {
			if (string.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				writeExternalPermissionAsked = true;
				processQueuedEvents();

				SpilConfigManager.getInstance(context).setCheckedForFilePermission(context, true);
				SpilConfigManager.getInstance(context).setDebugModeEnabled(context);
				SpilSdk.getInstance(context).startAdjust();
			}
		}
	}

	/**
	 * Method called when the SpilSdkActivity or SpilSdkAppCompatActivity has an onResume call. For example, when this
	 * activity is called to the foreground again.
	 *
	 * @see SpilSdkAppCompat
	 * @see SpilSdkFragment
	 */
	public void onResume() {

		LoggingUtil.v("Called SpilSdkBase.onResume()");

		// We update our activity. We do this in onResume and not in onCreate since onCreate does not trigger on every
		// activity.
		PermissionBuilder.getInstance().setActivity(context);
		reportActivityStart();
	}

	/**
	 * Method called when the SpilSdkActivity or SpilSdkAppCompatActivity has an onStart call.
	 *
	 * @see SpilSdkAppCompat
	 * @see SpilSdkFragment
	 */
	public void onStart() {

		LoggingUtil.v("Called SpilSdkBase.onStart()");
	}

	/**
	 * Method called when the SpilSdkActivity or SpilSdkAppCompatActivity has an onStop call.
	 *
	 * @see SpilSdkAppCompat
	 * @see SpilSdkFragment
	 */
	public void onStop() {

		LoggingUtil.v("Called SpilSdkBase.onStop()");
	}

	/**
	 * Method used to preload item and bundle images.
	 */
	public abstract void preloadItemAndBundleImages();

	/**
	 * Method used to process a in app purchase sent in the Google Play event format.
	 */
	public void processIAPPurchaseEvent(Event event, String orderId) {

		IAPUtil.processIAPPurchaseEvent(context, event, orderId);
	}

	/**
	 * Method used to process all queued items. This method processes our queued up events that could not yet be tracked
	 * due to user id's that were not created yet.
	 */
	public void processQueuedEvents() {

		LoggingUtil.v("Called SpilSdkBase.processQueuedEvents()");
		// Each replayed trackEvent may add back to queuedEvents if the user id is still null.
		// Because this loop iterates that same list, an addition during iteration makes the
		// iterator throw ConcurrentModificationException.
		for (Object[] obj : queuedEvents) {
			trackEvent((Event) obj[0], (EventActionListener) obj[1]);
		}

		// The queue is cleared only after every entry has been replayed, so an exception thrown
		// partway leaves all entries in place.
		queuedEvents.clear();
	}

	/**
	 * Method used to process the received response events from the API server.
	 */
	public abstract void processResponseEvent(ResponseEvent responseEvent, String eventHashMapKey);

	public abstract void registerDevice(String senderId);

	/**
	 * Method called to report when the application became active specifically.
	 *
	 * @see SpilSdkAppCompat
	 * @see SpilSdkFragment
	 */
	public void reportActivityStart() {

		LoggingUtil.v("Called SpilSdkBase.reportActivityStart()");
		isAppRunning = true;
		SessionUtil.startSession(context);

		requestGameData();
		requestPlayerData();
		requestGameState();

		// started is static, so sessionStart is tracked and the heartbeat is started once per
		// start/stop cycle, however many times resume is reported. The game data, player data and
		// game state requests still run on every call.
		if (!started) {
			started = true;

			Event sessionStartEvent = new Event();
			sessionStartEvent.setName("sessionStart");
			trackEvent(sessionStartEvent, null);

			startHeartbeatSession();
		}
	}

	/**
	 * Method called to report when the application suspended specifically.
	 *
	 * @see SpilSdkAppCompat
	 * @see SpilSdkFragment
	 */
	public void reportActivityStop() {

		LoggingUtil.v("Called SpilSdkBase.reportActivityStop()");
		isAppRunning = false;
		// This mirrors the guard in reportActivityStart, so a stop with no matching start sends no
		// sessionStop and leaves the session untouched.
		if (started) {
			started = false;

			Event sessionStopEvent = new Event();
			sessionStopEvent.setName("sessionStop");
			trackEvent(sessionStopEvent, null);

			SessionUtil.stopSession(context);

			stopHeartbeatSession();
		}
	}

	public abstract void requestAdvertisementInit();

	/**
	 * Method used to request all dangerous permissions that are used by the SDK. No rationale used in this call.
	 */
	public abstract void requestAllDangerousPermissions();

	/**
	 * Method used to request all dangerous permissions that are used by the SDK. This method allows for adding a
	 * rationale which allows the library to explain to the user why it requires the permission.
	 */
	public abstract void requestAllDangerousPermissions(boolean setRationale);

	/**
	 * Method used to request the SDK configuration.
	 */
	public abstract void requestConfig();

	public abstract void requestDailyBonus();

	public abstract void requestDynamicLinkApi();

	/**
	 * Method used to request latest game data from the API.
	 */
	public abstract void requestGameData();

	/**
	 * Method used to request latest game state from the API.
	 */
	public abstract void requestGameState();

	public abstract void requestImage(String imageName, int sdkView, String extension, ImageLoadCallbacks callback);

	public abstract void requestLiveEvent();

	/**
	 * Method used to request latest game state of another user from the API.
	 */
	public abstract void requestOtherUsersGameState(String userId, String provider);

	/**
	 * Method used to request the SDK packages.
	 */
	public abstract void requestPackages();

	/**
	 * Method used to request permissions. This does not do any check for API version but really only used to trigger a
	 * permission check.
	 *
	 * @param permission
	 * 		String with the permission that needs to be triggered.
	 * @param callback
	 * 		Call back that should execute once permission has been requested.
	 */
	public abstract void requestPermission(String permission, String callback);

	/**
	 * Method used to request permissions. This does not do any check for API version but really only used to trigger a
	 * permission check. Also has a rationale parameter.
	 *
	 * @param permission
	 * 		String with the permission that needs to be triggered.
	 * @param callback
	 * 		Call back that should execute once permission has been requested.
	 * @param setRationale
	 * 		Boolean value to tell if a rationale message should be shown to the user.
	 */
	public abstract void requestPermission(String permission, String callback, boolean setRationale);

	/**
	 * Method used to request latest player data from the API.
	 */
	public abstract void requestPlayerData();

	public abstract void requestServerTime();

	public abstract void requestSplashScreen();

	/**
	 * Stores the application package name.
	 *
	 * @param packageName
	 * 		String object containing the package name.
	 */
	public void setApplicationPackageName(String packageName) {

		getStorageUtil().putString("SpilApplicationPackageName", packageName);
	}

	/**
	 * Method used to set the current environment.
	 */
	public void setEnvironment(SpilEnvironment environment) {

		ENVIRONMENT = environment;
	}

	/**
	 * This method tells the SDK that it should use a custom generated unique id.
	 */
	public void setManualUUID() {

		UserIDGenerator.manualUUIDGeneration(context, null);
	}

	/**
	 * This method tells the SDK that it should use a custom generated unique id.
	 *
	 * @param newUUID
	 * 		String containing the unique UUID.
	 */
	public void setManualUUID(String newUUID) {

		UserIDGenerator.manualUUIDGeneration(context, newUUID);
	}

	/**
	 * Method which allows any other event listener to become a global event listener. This removes the need to add an
	 * event listener to each API call.
	 *
	 * @param evl
	 * 		The event actionlistener that you created in your own activity.
	 */
	public void setOnEventReceived(EventActionListener evl) {

		LoggingUtil.v("Called SpilSdkBase.setOnEventReceived(EventActionListener evl)");
		this.globalEventActionListener = evl;
	}

	/**
	 * Method used to send plugin information to the SDK. This should be called before reportActivityStart and the
	 * constructor in general.
	 *
	 * @param pluginName
	 * 		String object containing the name of your plugin.
	 * @param pluginVersion
	 * 		String object containing the version of your plugin.
	 */
	public void setPluginInformation(String pluginName, String pluginVersion) {

		// Both values are persisted and read by addDefaultParameters for every event, so they take
		// effect on the next event tracked.
		getStorageUtil().putString("pluginName", pluginName);
		getStorageUtil().putString("pluginVersion", pluginVersion);
	}

	public abstract void setPrivateGameState(String data, EventActionListener listener);

	public abstract void setPublicGameState(String data, EventActionListener listener);

	public abstract void setUserId(String userId, String provider);

	public abstract void showContactZendeskCenter();

	public abstract void showLocalNotification(String title, String message, int campaignId);

	public abstract void showZendeskHelpCenter();

	public abstract void showZendeskWebViewHelpCenter(String locale);

	/**
	 * Track an event using the Spil SDK.
	 *
	 * @param event
	 * 		A valid Event object, either self made or a DefaultEvent.
	 */
	public void trackEvent(Event event) {

		LoggingUtil.v("Called SpilSdkBase.trackEvent(final Event event)");
		trackEvent(event, null);
	}

	/**
	 * Track an event. Listen to the eventActionListener for result callback if desired.
	 */
	public synchronized void trackEvent(final Event event, final EventActionListener actionListener) {

		LoggingUtil.v("Called SpilSdkBase.trackEvent(final Event event, final EventActionListener actionListener)");

		// Every exception is caught and printed, so a failure while tracking never reaches the
		// caller, and the caller gets no callback.
		try {
			// Events tracked before a shared user id exists are held in queuedEvents together with
			// their listener. processQueuedEvents replays them later, and an event that is
			// replayed while the id is still null is queued again.
			if (UserIDGenerator.getSharedUID(context) == null) {
				Object[] dataList = {
					event, actionListener
				};
				queuedEvents.add(dataList);
				return;
			}

			// Names outside [a-zA-Z0-9_-] are logged and dropped; no job is created and the
			// listener is never called. An empty name passes because the pattern uses "*".
			if (isAlphaNumeric(event.getName())) {
				LoggingUtil.i("Tracking event: " + event.toString());
				final Event newEvent = addDefaultParameters(event);
				new DataSenderJob().addJob(context, newEvent, trigger, new EventActionListener() {

					@Override
					public void onResponse(ResponseEvent responseEvent) {

						// Every response gets a fresh random key, so processResponseEvent can look
						// up the listener for this particular call in actionListenerList.
						String uuid = UUID.randomUUID().toString();

						// Make sure to clear any left over postEvent's that have been left alone by their implementer,
						// avoids a memory leak.
						if (actionListenerList.size() > 100) {
							int j = 0;
							Iterator<String> it = actionListenerList.keySet().iterator();

							while (it.hasNext() && j != 50) {
								j++;
								it.next();
								it.remove();
							}
						}

						actionListenerList.put(uuid, actionListener);
						processResponseEvent(responseEvent, uuid);
					}
				});
			} else {
				LoggingUtil.e(
					"Event name is invalid! Please only use a-z, A-Z, 0-9, -, _ characters for your event name!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void trackEventQueued(Event event, final EventActionListener actionListener) {

		try {
			// HeartbeatEvents are never re-sent through the queued path; they are only logged. All
			// other events are flagged as queued before they are handed to DataSenderJob.
			if (event instanceof HeartbeatEvent == false) {
				event.setQueued(true);
				new DataSenderJob().addJob(context, event, trigger, actionListener);
			} else {
				LoggingUtil.i("Event cancelled: " + event.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method starts the heartbeat session.
	 */
	private void startHeartbeatSession() {

		LoggingUtil.v("Called SpilSdkBase.startHeartbeatSession()");
		// The runnable posts itself again after every beat, which gives one heartBeat event every
		// 60000 ms (60 s) on the main looper. The first beat comes 60 s after the start, not
		// straight away.
		runnable = new Runnable() {

			@Override
			public void run() {

				HeartbeatEvent beat = new HeartbeatEvent();
				beat.setName("heartBeat");

				trackEvent(beat, null);
				handler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
			}
		};

		handler.postDelayed(runnable, DateUtils.MINUTE_IN_MILLIS);
	}

	/**
	 * Method stops the heartbeat session.
	 */
	private void stopHeartbeatSession() {

		LoggingUtil.v("Called SpilSdkBase.stopHeartbeatSession()");
		// Only the current runnable is removed. If startHeartbeatSession had run twice without a
		// stop in between, the earlier runnable would keep repeating.
		handler.removeCallbacks(runnable);
	}

	public abstract void updatePlayerData();

	public abstract void updateUserProfile(UserProfile externalUserProfile);

	/**
	 * Method used to buy an in-app bundle.
	 *
	 * @param bundleId
	 * 		Bundle identifier.
	 * @param reason
	 * 		String with the reason for the purchase.
	 * @param location
	 * 		String with the location in the game.
	 * @param details
	 * 		String with extra reason details.
	 * @param receiptId
	 * 		String with the receipt id, only if the bundle was paid with real currency.
	 */
	public abstract void buyBundle(int bundleId, String reason, String location, String details,
		String receiptId);


	public abstract void sendDataToUnity(String targetId, String message);

	public abstract String getConfigAll();

	public abstract String getConfigValue(String category);


	public abstract void claimToken(final String providerName, final String tokenString);

	public abstract void clearDiskCache();

	public abstract void cancelLocalNotification(int campaignId);

	public abstract void disableNotifications();

	public abstract void enableNotifications();

	public abstract Bitmap getBitmapImage(String imageName);

	public abstract String getPromotion(final String promotionId);

	public abstract String getAllPackages();

	public abstract String getPackage(String category);

	public abstract String getLiveEventConfig();

	public abstract long getLiveEventEndDate();

	public abstract long getLiveEventStartDate();

	public abstract String getPrivateGameState();

	public abstract String getPublicGameState();

	public abstract String getSpilGameData();

	public abstract String getInventory();

	public abstract void addItemToInventory(int itemId, int amount, String reason, String location, String details,
		String receiptId);

	public abstract void subtractItemFromInventory(int itemId, int amount, String reason, String location, String details,
		String receiptId);

	public abstract void resetInventory();

	public abstract String getWallet();

	public abstract void addCurrencyToWallet(int currencyId, int amount, String reason, String location, String details,
		String receiptId);

	public abstract void subtractCurrencyFromWallet(int currencyId, int amount, String reason, String location,
		String details,
		String receiptId);

	public abstract void resetWallet();

	public abstract String getUserProfile();

	public abstract void resetPlayerData();

	public abstract void scheduleLocalNotification(Date date, String message, String title, int campaignId);

	public abstract String getImagePath(String category);

	public abstract String getUserProvider();

	public abstract String getUserId();

	public static LimitedSizeQueue<Event> getRecentIAPEvents() {

		// If the queue's inner list is null, an empty one is put in place so callers always get a
		// usable list. This assumes the queue itself has been created by the constructor or
		// setRecentIAPEvents.
		if (recentIAPEvents.list != null) {
			return recentIAPEvents;
		} else {
			recentIAPEvents.list = new ArrayList<>();
			return recentIAPEvents;
		}
	}

	public static void setRecentIAPEvents(LimitedSizeQueue<Event> iaps) {

		recentIAPEvents = iaps;
	}

	private LimitedSizeQueue<Event> retrieveRecentEvents() {

		// The recent events queue holds up to 100 entries. When nothing is stored it starts with
		// an empty list, so it is never null.
		LimitedSizeQueue<Event> tempList = new LimitedSizeQueue<>(100);
		String jsonString = getStorageUtil().getString("spilSDKRecentEventList", null);

		if (jsonString != null) {
			Type type = new TypeToken<ArrayList<Event>>() {

			}.getType();
			// The stored JSON is turned back into a list of Events, and this list replaces the one
			// inside the limited-size queue.
			tempList.list = gson.fromJson(jsonString, type);
		} else {
			tempList.list = new ArrayList<>();
		}

		return tempList;
	}

	private ArrayList<Event> retrievePersistenceEvents() {

		ArrayList<Event> tempList;
		String jsonString = getStorageUtil().getString("spilSDKPersistenceSpilEvents", null);

		if (jsonString != null) {
			Type type = new TypeToken<ArrayList<Event>>() {}.getType();
			// The persisted events come from JSON when present; otherwise the list starts empty.
			tempList = gson.fromJson(jsonString, type);
		} else {
			tempList = new ArrayList<>();
		}

		return tempList;
	}

	/**
	 * Any failure during serialisation or storage is printed and swallowed, so onPause still goes
	 * on to save the recent events.
	 */
	private void savePersistenceEvents() {

		try {
			String gsonData = gson.toJson(persistenceEventDataList);
			getStorageUtil().putString("spilSDKPersistenceSpilEvents", gsonData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void saveRecentEvents() {

		// The list is serialised through the Gson of the SpilSdk singleton, not through this
		// instance's gson field.
		String jsonString = SpilSdk.getInstance(context).getGson().toJson(recentSentEvents.list);
		getStorageUtil().putString("spilSDKRecentEventList", jsonString);
	}

	public static class Builder {

		private Context context;

		private AdCallbacks adCallbacks;
		private SpilGameDataCallbacks spilGameDataCallbacks;
		private PlayerDataCallbacks playerDataCallbacks;
		private RewardCallbacks rewardCallbacks;
		private ConfigDataCallbacks configDataCallbacks;
		private SplashScreenCallbacks splashScreenCallbacks;
		private DailyBonusCallbacks dailyBonusCallbacks;
		private GameStateCallbacks gameStateCallbacks;

		/**
		 * The Builder creates the shared settings if they do not exist yet, so the disable*
		 * methods can be called before the SDK is constructed.
		 */
		public Builder(Context con) {

			context = con;

			if (settings == null) {
				settings = new SpilSdkSettings();
			}
		}

		/**
		 * Only callbacks that were actually supplied are passed on to the SpilSdk instance; any
		 * left unset are not touched.
		 */
		public void build() {

			if (adCallbacks != null) {
				SpilSdk.getInstance(context).setAdCallbacks(adCallbacks);
			}
			if (spilGameDataCallbacks != null) {
				SpilSdk.getInstance(context).setGameDataCallbacks(spilGameDataCallbacks);
			}
			if (playerDataCallbacks != null) {
				SpilSdk.getInstance(context).setPlayerDataCallbacks(playerDataCallbacks);
			}
			if (rewardCallbacks != null) {
				SpilSdk.getInstance(context).setRewardCallbacks(rewardCallbacks);
			}
			if (configDataCallbacks != null) {
				SpilSdk.getInstance(context).setConfigDataCallbacks(configDataCallbacks);
			}
			if (gameStateCallbacks != null) {
				SpilSdk.getInstance(context).setGameStateCallbacks(gameStateCallbacks);
			}
			if (splashScreenCallbacks != null) {
				SpilSdk.getInstance(context).setSplashScreenCallbacks(splashScreenCallbacks);
			}
			if (dailyBonusCallbacks != null) {
				SpilSdk.getInstance(context).setDailyBonusCallbacks(dailyBonusCallbacks);
			}
		}

		/**
		 * Each disable* call changes the shared static settings straight away, without waiting for
		 * build().
		 */
		public Builder disableAdvertisementInit() {

			settings.setAdvertisementInitRequest(false);
			return this;
		}

		public Builder disableConfigRequest() {

			settings.setConfigRequest(false);
			return this;
		}

		public Builder disableGameDataRequest() {

			settings.setGameDataRequest(false);
			return this;
		}

		public Builder disableGameStateRequest() {

			settings.setGameStateRequest(false);
			return this;
		}

		public Builder disablePackagesRequest() {

			settings.setPackagesRequest(false);
			return this;
		}

		public Builder disablePlayerDataRequest() {

			settings.setPlayerDataRequest(false);
			return this;
		}

		/**
		 * Method used to attach an ad callback class that implements AdCallbacks.
		 * @param callbacks Object reference to an AdCallBacks class (ex.: AdCallbacks)
		 * @return Final builder to run methods on.
		 */
		public Builder withAdCallbacks(AdCallbacks callbacks) {

			this.adCallbacks = callbacks;
			return this;
		}

		public Builder withConfigDataListener(ConfigDataCallbacks callbacks) {

			this.configDataCallbacks = callbacks;
			return this;
		}

		public Builder withDailyBonusListener(DailyBonusCallbacks callbacks) {

			this.dailyBonusCallbacks = callbacks;
			return this;
		}

		public Builder withGameDataListener(SpilGameDataCallbacks callbacks) {

			this.spilGameDataCallbacks = callbacks;
			return this;
		}

		public Builder withGameStateListener(GameStateCallbacks callbacks) {

			this.gameStateCallbacks = callbacks;
			return this;
		}

		public Builder withNotificationDataListener(RewardCallbacks callbacks) {

			this.rewardCallbacks = callbacks;
			return this;
		}

		public Builder withPlayerDataListener(PlayerDataCallbacks callbacks) {

			this.playerDataCallbacks = callbacks;
			return this;
		}

		public Builder withSplashScreenListener(SplashScreenCallbacks callbacks) {

			this.splashScreenCallbacks = callbacks;
			return this;
		}
	}
}
