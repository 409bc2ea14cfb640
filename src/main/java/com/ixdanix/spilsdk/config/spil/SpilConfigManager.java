package com.ixdanix.spilsdk.config.spil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.models.config.Adjust;
import com.ixdanix.spilsdk.models.config.Firebase;
import com.ixdanix.spilsdk.models.config.GoogleServices;
import com.ixdanix.spilsdk.models.config.Zendesk;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.ixdanix.spilsdk.utils.storage.StorageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game config and the SDK's own settings. The config is the game's bundled "defaultGameConfig.json" until the
 * backend's reply to requestConfig replaces it; that reply is stored. The SDK's settings are the sections of the
 * config's "androidSdkConfig" object.
 */
public class SpilConfigManager {

	/**
	 * There is one instance, holding the application context so that no activity is kept alive by
	 * it.
	 */
	private static SpilConfigManager instance;

	private Context context;
	private Gson gson = new Gson();
	private JSONObject config;

	private SpilConfigManager(Context context) {

		this.context = context.getApplicationContext();
	}

	public static synchronized SpilConfigManager getInstance(Context context) {

		if (instance == null) {
			instance = new SpilConfigManager(context);
		}
		return instance;
	}

	/**
	 * The stored reply of the backend, or else the bundled default config. Either that fails to read gives an empty
	 * config.
	 */
	public synchronized JSONObject getConfig() {

		if (config == null) {
			// A stored backend reply takes precedence over the bundled asset.
			String storedConfig = StorageUtil.getInstance(context).getString("spilGameConfig", null);
			try {
				// The result is cached even when it is the empty fallback, so a failed read is not
				// retried until processConfig replaces it.
				config = new JSONObject(storedConfig != null ? storedConfig : readAsset(context, "defaultGameConfig.json"));
			} catch (JSONException | IOException e) {
				LoggingUtil.e("The game config could not be read: " + e.getMessage());
				config = new JSONObject();
			}
		}
		return config;
	}

	/**
	 * Keeps the config from the backend's reply and tells the game it changed.
	 */
	public void processConfig(JSONObject receivedConfig) {

		// The config and its stored copy change together under the lock. The game is told outside
		// the lock.
		synchronized (this) {
			config = receivedConfig;
			StorageUtil.getInstance(context).putString("spilGameConfig", receivedConfig.toString());
		}
		SpilSdk.getInstance(context).getConfigDataCallbacks().configDataUpdated();
	}

	public String getConfigAll() {

		return getConfig().toString();
	}

	/**
	 * @return The config's value for the key as a string, or null when it has none.
	 */
	public String getConfigValue(String key) {

		// opt gives null for a missing key. Numbers, booleans and nested objects come back as JSON
		// text, e.g. 5 becomes "5".
		Object value = getConfig().opt(key);
		return value != null ? value.toString() : null;
	}

	public Zendesk getZendesk() {

		return getSdkConfig("zendesk", Zendesk.class);
	}

	public Firebase getFirebase() {

		return getSdkConfig("firebase", Firebase.class);
	}

	public Adjust getAdjust() {

		return getSdkConfig("adjust", Adjust.class);
	}

	/**
	 * The Google services section holds the analytics property under "googleAnalyticsId".
	 */
	public GoogleServices getGoogleServices() {

		// Unlike the other section getters, this one never returns null. Without a section it
		// gives a GoogleServices object with nothing set.
		GoogleServices googleServices = new GoogleServices();
		JSONObject section = getSdkConfigSection("googleServices");
		if (section != null) {
			googleServices.setAnalyticsId(section.optString("googleAnalyticsId"));
		}
		return googleServices;
	}

	/**
	 * @return The section as the model, or null when the config has no such section.
	 */
	private <T> T getSdkConfig(String name, Class<T> type) {

		JSONObject section = getSdkConfigSection(name);
		// Gson fills the model's fields from the section's keys by name and ignores keys that have
		// no field.
		return section != null ? gson.fromJson(section.toString(), type) : null;
	}

	private JSONObject getSdkConfigSection(String name) {

		JSONObject sdkConfig = getConfig().optJSONObject("androidSdkConfig");
		return sdkConfig != null ? sdkConfig.optJSONObject(name) : null;
	}

	/**
	 * There are no Google Play services here, so there is no advertising id and events carry the Android id.
	 */
	public String getGoogleAdvertisingId() {

		return null;
	}

	public String getAndroidId() {

		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The flag is stored so that it lasts beyond this run.
	 */
	public void setCheckedForFilePermission(Context context, boolean checked) {

		StorageUtil.getInstance(context).putBoolean("checkedForFilePermission", checked);
	}

	public boolean isCheckedForFilePermission() {

		return StorageUtil.getInstance(context).getBoolean("checkedForFilePermission", false);
	}

	/**
	 * Debug logging is on for a debuggable build of the app.
	 */
	public void setDebugModeEnabled(Context context) {

		// Each call sets the mode again from the app's flags, so the last call decides.
		LoggingUtil.setDebugModeEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	/**
	 * Reads a whole asset of the app as text.
	 */
	public static String readAsset(Context context, String fileName) throws IOException {

		InputStream in = context.getAssets().open(fileName);
		try {
			// The delimiter "\\A" matches only the start of the input, so the whole stream is one
			// token. An empty asset has no token and gives "".
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			// The stream is closed even when reading throws.
			in.close();
		}
	}
}
