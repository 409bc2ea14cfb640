package com.sydalio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import com.sydalio.android.util.JsonStreamReader;

/**
 * Looks entries up for the device's language, localizes the views of each resumed activity and,
 * in draft mode, keeps the overlay for screenshots over the activity's content.
 */
final class OverlayController implements Application.ActivityLifecycleCallbacks {
	static final String PRODUCTION_SERVER_URL = "https://api.sydalio.com";

	static OverlayController instance;

	final Handler handler = new Handler(Looper.getMainLooper());
	// The plural rules by the names the page's script uses ("zero", "one", ... "other").
	final Map<Sydalio.PluralRule, String> databases = new EnumMap<Sydalio.PluralRule, String>(Sydalio.PluralRule.class);
	final LocalizationCache cache;
	final SharedPreferences preferences;
	String serverUrl = PRODUCTION_SERVER_URL;
	boolean draftMode = false;
	Activity activity;
	View overlayView;

	/**
	 * The server address is the manifest meta-data "SydalioServerUrl", the production address
	 * when there is none.
	 */
	OverlayController(Context context) {
		for (Sydalio.PluralRule rule : Sydalio.PluralRule.values()) {
			databases.put(rule, rule.name().toLowerCase(Locale.US));
		}
		cache = new LocalizationCache(context);
		preferences = context.getSharedPreferences("Sydalio", Context.MODE_PRIVATE);

		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null && metaData.getString("SydalioServerUrl") != null) {
				serverUrl = metaData.getString("SydalioServerUrl");
				SydalioLogger.info("Sydalio Setting found : %s value : %s", "SydalioServerUrl", serverUrl);
			}
		} catch (PackageManager.NameNotFoundException e) {
			SydalioLogger.debug("Error getting server address. %s", e.getMessage());
		}

		DeviceUtils.init(context);
		refreshDraftState();
	}

	static OverlayController getInstance() {
		return instance;
	}

	void refreshDraftState() {
		draftMode = preferences.getBoolean("draftMode", false);
	}

	/**
	 * Turns draft mode on, or off when it was on, stores it and shows or removes the overlay.
	 */
	void switchDraftMode() {
		preferences.edit().putBoolean("draftMode", !draftMode).apply();
		refreshDraftState();
		if (draftMode) {
			showOverlay();
		} else {
			hideOverlay();
		}
	}

	/**
	 * The entry for the device's locale tag, else its language code, else the base language; in
	 * draft mode an entry's draft wins over its value. An empty text counts as none.
	 */
	String getEntryValue(String key, String defaultValue) {
		if (!cache.settingsLoaded) {
			return defaultValue;
		}
		for (String language : new String[] { DeviceUtils.localeTag, DeviceUtils.languageCode, cache.baseLanguage }) {
			LocalizationCache.Entry entry = cache.getEntry(key, language);
			if (entry != null) {
				String text = (draftMode && entry.draft.length() > 0) ? entry.draft : entry.value;
				if (text.length() > 0) {
					return text;
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Fills each argument into its placeholder, "{0}" for the first by position or "{name}" by
	 * name.
	 */
	String getEntryValueWithArgs(String key, String defaultValue, Map<String, String> args) {
		String value = getEntryValue(key, defaultValue);
		if (value != null) {
			for (Map.Entry<String, String> arg : args.entrySet()) {
				value = value.replace("{" + arg.getKey() + "}", arg.getValue());
			}
		}
		return value;
	}

	/**
	 * The plural form of a key is the key with the rule's name appended, e.g. "apples.one".
	 */
	String getEntryValueWithArgsAndRule(String key, String defaultValue, Sydalio.PluralRule rule, Map<String, String> args) {
		return getEntryValueWithArgs(key + "." + databases.get(rule), defaultValue, args);
	}

	/**
	 * Item titles are the keys.
	 */
	void localizeMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle() != null) {
				item.setTitle(getEntryValue(item.getTitle().toString(), item.getTitle().toString()));
			}
			if (item.hasSubMenu()) {
				localizeMenu(item.getSubMenu());
			}
		}
	}

	/**
	 * Views are looked at on every resume: WebViews get the bridge, a TextView tagged with
	 * SYDALIO_TEXT_STRINGID_KEY gets the text of that key.
	 */
	@Override
	public final void onActivityResumed(Activity resumed) {
		activity = resumed;
		for (View view : DeviceUtils.getVisibleViews()) {
			Object key = view.getTag(R.id.SYDALIO_TEXT_STRINGID_KEY);
			if (view instanceof WebView) {
				WebViewBridge.attachToJS((WebView) view);
			} else if (view instanceof TextView && key != null) {
				TextView text = (TextView) view;
				text.setText(getEntryValue((String) key, text.getText().toString()));
			}
		}
		if (draftMode) {
			showOverlay();
		}
	}

	/**
	 * Puts the overlay over the current activity's content and loads the screen tags into it.
	 */
	void showOverlay() {
		hideOverlay();
		overlayView = activity.getLayoutInflater().inflate(R.layout.sydalio_overlay, null);
		overlayView.findViewById(R.id.sydalio_button_capture_screen).setOnClickListener(new OverlayController$5(this));
		activity.addContentView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The tasks cast their params to Callback[], so the array is passed as it is.
		new OverlayController$9(this, this).execute((Object[]) new Callback[] { new OverlayController$6(this) });
	}

	void hideOverlay() {
		if (overlayView != null) {
			((ViewGroup) overlayView.getParent()).removeView(overlayView);
			overlayView = null;
		}
	}

	/**
	 * Runs the task on the overlay's thread, unless the overlay has gone meanwhile.
	 */
	static void postToOverlay(OverlayController overlay, Runnable task) {
		View view = overlay.overlayView;
		if (view != null) {
			view.post(task);
		}
	}

	/**
	 * Renders the activity's view without the overlay to PNG, adds the region of each visible
	 * text that came from an entry to positions and sends both for the tag.
	 */
	static void uploadScreenshot(OverlayController overlay, List<View> views, String tag, List<Region> positions, Callback<Boolean> callback) {
		View root = views.get(0);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.overlayView.setVisibility(View.GONE);
		root.draw(new Canvas(bitmap));
		overlay.overlayView.setVisibility(View.VISIBLE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

		int[] location = new int[2];
		for (View view : views) {
			Object key = view.getTag(R.id.SYDALIO_TEXT_STRINGID_KEY);
			if (key != null) {
				view.getLocationOnScreen(location);
				positions.add(new Region((String) key, location[0], location[1], view.getWidth(), view.getHeight()));
			}
		}
		new OverlayController$8(overlay, overlay, positions, tag, png.toByteArray()).execute((Object[]) new Callback[] { callback });
	}

	/**
	 * Asks the server for the groups, each with the version the caller has, in the background;
	 * the callback is told on that thread.
	 */
	void update(final List<String> groups, final List<String> versions, final SydalioCallback callback) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				callback.onLocalizeFinished(requestUpdate(groups, versions));
			}
		}).start();
	}

	private boolean requestUpdate(List<String> groups, List<String> versions) {
		try {
			JSONObject requested = new JSONObject();
			for (int i = 0; i < groups.size(); i++) {
				requested.put(groups.get(i), versions.get(i));
			}
			HttpURLConnection conn = openSigned("update", new JSONObject().put("groups", requested).toString());
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				SydalioLogger.error("Error 179 - Update refused. StatusCode: %d", responseCode);
				return false;
			}
			return cache.readServerResponse(new JsonStreamReader(new InputStreamReader(conn.getInputStream(), "UTF-8")));
		} catch (Exception e) {
			SydalioLogger.error("Error 180 - Update failed. %s", e, e);
			return false;
		}
	}

	/**
	 * Blocks until the server has said whether the PIN opens draft mode.
	 */
	boolean checkPin(String pin) {
		try {
			return openSigned("checkPin", new JSONObject().put("pin", pin).toString()).getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			SydalioLogger.error("Error 181 - PIN check failed. %s", e, e);
			return false;
		}
	}

	/**
	 * A GET to one of the app's endpoints with the params JSON in the query, signed as the screen
	 * tag request is: the hmac of timestamp + params + timestamp.
	 */
	HttpURLConnection openSigned(String endpoint, String params) throws IOException {
		String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000L);
		URL url = new URL(serverUrl + "/v3/mobile-apps/sdk/" + cache.appId + "/" + endpoint + "?params=" + URLEncoder.encode(params, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("timestamp", timestamp);
		conn.setRequestProperty("hmac", DeviceUtils.hmacSha256(timestamp + params + timestamp, cache.apiSecret));
		return conn;
	}

	@Override
	public final void onActivityCreated(Activity created, Bundle savedInstanceState) {
	}

	@Override
	public final void onActivityStarted(Activity started) {
	}

	@Override
	public final void onActivityPaused(Activity paused) {
	}

	@Override
	public final void onActivityStopped(Activity stopped) {
	}

	@Override
	public final void onActivitySaveInstanceState(Activity saved, Bundle outState) {
	}

	@Override
	public final void onActivityDestroyed(Activity destroyed) {
	}
}
