/*
 * Central controller for the localization SDK. It resolves entries from LocalizationCache by
 * device language, rewrites tagged TextViews and attaches the JavaScript bridge to WebViews on
 * each resumed activity. In draft mode it also lays a panel over the activity for uploading
 * screenshots. Requests to the app's endpoints under serverUrl are signed with an HMAC of
 * timestamp, params and timestamp, keyed with the cache's apiSecret. Views are read and changed on
 * the main looper through handler or View.post, while requests run on plain threads or AsyncTasks
 * whose Callback results are posted back to the overlay.
 */
package com.sydalio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sydalio.android.util.JsonStreamReader;

/**
 * Looks entries up for the device's language, localizes the views of each resumed activity and,
 * in draft mode, keeps the overlay for screenshots over the activity's content.
 */
final class OverlayController implements Application.ActivityLifecycleCallbacks {
	static final String PRODUCTION_SERVER_URL = "https://api.sydalio.com";

	/**
	 * Returned by getInstance, and read by DeviceUtils.getVisibleViews to find the current
	 * activity; null until it is assigned.
	 */
	static OverlayController instance;

	/**
	 * Bound to the main looper, so posted work runs on the UI thread, where views may be touched.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	// The plural rules by the names the page's script uses ("zero", "one", ... "other").
	final Map<Sydalio.PluralRule, String> pluralRuleNames = new EnumMap<Sydalio.PluralRule, String>(Sydalio.PluralRule.class);
	final LocalizationCache cache;
	/**
	 * Holds the "draftMode" flag, so draft mode survives restarts.
	 */
	final SharedPreferences preferences;
	String serverUrl = PRODUCTION_SERVER_URL;
	/**
	 * Cached copy of the stored flag; refreshDraftState reloads it.
	 */
	boolean draftMode = false;
	/**
	 * The last resumed activity; the overlay, the screenshots and the toasts all use it.
	 */
	Activity activity;
	/**
	 * Non-null only while the overlay is attached; callbacks check it before they touch the
	 * overlay.
	 */
	View overlayView;

	/**
	 * The server address is the manifest meta-data "SydalioServerUrl", the production address
	 * when there is none.
	 */
	OverlayController(Context context) {
		// For example, a rule named ONE maps to "one".
		for (Sydalio.PluralRule rule : Sydalio.PluralRule.values()) {
			pluralRuleNames.put(rule, rule.name().toLowerCase(Locale.US));
		}
		cache = new LocalizationCache(context);
		preferences = context.getSharedPreferences("Sydalio", Context.MODE_PRIVATE);

		try {
			// A missing meta-data bundle or a missing key keeps the production address.
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null && metaData.getString("SydalioServerUrl") != null) {
				serverUrl = metaData.getString("SydalioServerUrl");
				SydalioLogger.info("Sydalio Setting found : %s value : %s", "SydalioServerUrl", serverUrl);
			}
		} catch (PackageManager.NameNotFoundException e) {
			SydalioLogger.debug("Error getting server address. %s", e.getMessage());
		}

		// The device fields must be read before any lookup or screenshot uses them.
		DeviceUtils.init(context);
		// Restores the flag stored by an earlier switchDraftMode.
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
		// apply updates the in-memory preferences immediately, so the refresh below already reads
		// the new value even though the disk write is still pending.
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
		// Until the cache has loaded its settings, every key resolves to its default.
		if (!cache.settingsLoaded) {
			return defaultValue;
		}
		// Example: with localeTag "pt-BR", languageCode "pt" and base "en", an entry whose "pt-BR"
		// text is empty falls through to "pt", then to "en", then to the default.
		for (String language : new String[] { DeviceUtils.localeTag, DeviceUtils.languageCode, cache.baseLanguage }) {
			LocalizationCache.Entry entry = cache.getEntry(key, language);
			if (entry != null) {
				// A draft is only used when it is non-empty; otherwise the published value is
				// tried.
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
		// A null result (no entry and a null default) is returned without substitution.
		if (value != null) {
			for (Map.Entry<String, String> arg : args.entrySet()) {
				// Replaces every occurrence: "{0} of {1}" with args 0→"3" and 1→"5" becomes "3 of
				// 5". Placeholders without a matching argument stay as they are.
				value = value.replace("{" + arg.getKey() + "}", arg.getValue());
			}
		}
		return value;
	}

	/**
	 * The plural form of a key is the key with the rule's name appended, e.g. "apples.one".
	 */
	String getEntryValueWithArgsAndRule(String key, String defaultValue, Sydalio.PluralRule rule, Map<String, String> args) {
		// Falls back to the given default when the plural key is missing; the bare key is not
		// tried.
		return getEntryValueWithArgs(key + "." + pluralRuleNames.get(rule), defaultValue, args);
	}

	/**
	 * Item titles are the keys.
	 */
	void localizeMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Items without a title are skipped, but their submenus are still localized.
			if (item.getTitle() != null) {
				item.setTitle(getEntryValue(item.getTitle().toString(), item.getTitle().toString()));
			}
			if (item.hasSubMenu()) {
				// The recursion covers nested submenus at any depth.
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
		// Stored first, because getVisibleViews walks the decor view of the activity it reads
		// through getInstance, which must be this controller.
		activity = resumed;
		for (View view : DeviceUtils.getVisibleViews()) {
			// The tag holds the entry key; the view's current text serves as the default when no
			// entry matches.
			Object key = view.getTag(R.id.SYDALIO_TEXT_STRINGID_KEY);
			if (view instanceof WebView) {
				WebViewBridge.attachToJS((WebView) view);
			} else if (view instanceof TextView && key != null) {
				TextView text = (TextView) view;
				// The text is replaced on every resume, so it reflects entries updated since the
				// last resume.
				text.setText(getEntryValue((String) key, text.getText().toString()));
			}
		}
		// The overlay is added again to each resumed activity while draft mode is on.
		if (draftMode) {
			showOverlay();
		}
	}

	/**
	 * Puts the overlay over the current activity's content and loads the screen tags into it.
	 */
	void showOverlay() {
		// Removing any previous overlay first keeps a second resume from stacking two panels.
		hideOverlay();
		overlayView = activity.getLayoutInflater().inflate(R.layout.sydalio_overlay, null);
		overlayView.findViewById(R.id.sydalio_button_capture_screen).setOnClickListener(new CaptureButtonListener(this));
		// Added on top of the content, at full width and at its own height.
		activity.addContentView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The tasks cast their params to Callback[], so the array is passed as it is.
		new ScreenTagsTask(this).execute((Object[]) new Callback[] { new ScreenTagsCallback(this) });
	}

	void hideOverlay() {
		if (overlayView != null) {
			((ViewGroup) overlayView.getParent()).removeView(overlayView);
			// Cleared so that postToOverlay and the task callbacks see that the overlay is gone.
			overlayView = null;
		}
	}

	/**
	 * Runs the task on the overlay's thread, unless the overlay has gone meanwhile.
	 */
	static void postToOverlay(OverlayController overlay, Runnable task) {
		// Read once, so the check and the post use the same view.
		View view = overlay.overlayView;
		if (view != null) {
			// View.post queues the task on the UI thread, which lets background callbacks update
			// the overlay.
			view.post(task);
		}
	}

	/**
	 * Renders the activity's view without the overlay to PNG, adds the region of each visible
	 * text that came from an entry to positions and sends both for the tag.
	 */
	static void uploadScreenshot(OverlayController overlay, List<View> views, String tag, List<Region> positions, Callback<Boolean> callback) {
		// The first visible view is the decor view, so the whole window is rendered.
		View root = views.get(0);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Hidden only while drawing, so the screenshot shows the app without the panel.
		overlay.overlayView.setVisibility(View.GONE);
		root.draw(new Canvas(bitmap));
		overlay.overlayView.setVisibility(View.VISIBLE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encoded in memory; the bytes are handed to the upload task below.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

		int[] location = new int[2];
		for (View view : views) {
			Object key = view.getTag(R.id.SYDALIO_TEXT_STRINGID_KEY);
			if (key != null) {
				// Screen coordinates of the view's top-left corner, in pixels; width and height
				// come from the view itself.
				view.getLocationOnScreen(location);
				positions.add(new Region((String) key, location[0], location[1], view.getWidth(), view.getHeight()));
			}
		}
		// Runs the upload in the background; the callback is told the outcome from there.
		new ScreenshotUploadTask(overlay, positions, tag, png.toByteArray()).execute((Object[]) new Callback[] { callback });
	}

	/**
	 * Asks the server for the groups, each with the version the caller has, in the background;
	 * the callback is told on that thread.
	 */
	void update(final List<String> groups, final List<String> versions, final SydalioCallback callback) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				// The boolean from requestUpdate is passed on as it is: true only after a 200
				// response that the cache accepted.
				callback.onLocalizeFinished(requestUpdate(groups, versions));
			}
		}).start();
	}

	private boolean requestUpdate(List<String> groups, List<String> versions) {
		try {
			JSONObject requested = new JSONObject();
			// Pairs groups and versions by index, so versions needs at least as many elements as
			// groups. For example, groups [a, b] with versions ["3", "7"] give {"a":"3","b":"7"}.
			for (int i = 0; i < groups.size(); i++) {
				requested.put(groups.get(i), versions.get(i));
			}
			// The server receives {"groups": {...}} as the signed params.
			HttpURLConnection conn = openSigned("update", new JSONObject().put("groups", requested).toString());
			int responseCode = conn.getResponseCode();
			// Any status other than 200 leaves the cache untouched.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				SydalioLogger.error("Error 179 - Update refused. StatusCode: %d", responseCode);
				return false;
			}
			// The cache reads the response body as UTF-8 JSON, and its result is returned.
			return cache.readServerResponse(new JsonStreamReader(new InputStreamReader(conn.getInputStream(), "UTF-8")));
		} catch (Exception e) {
			// Network, JSON and parsing failures all end here as false.
			SydalioLogger.error("Error 180 - Update failed. %s", e, e);
			return false;
		}
	}

	/**
	 * Blocks until the server has said whether the PIN opens draft mode.
	 */
	boolean checkPin(String pin) {
		try {
			// Only status 200 counts as a right PIN, and the body is not read. Must be called off
			// the main thread.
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
		// Seconds since the epoch; the same string is sent in the header and inside the signed
		// text.
		String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000L);
		// Example: endpoint "checkPin" with params {"pin":"1234"} gives serverUrl +
		// "/v3/mobile-apps/sdk/" + appId + "/checkPin?params=" followed by the URL-encoded JSON.
		URL url = new URL(serverUrl + "/v3/mobile-apps/sdk/" + cache.appId + "/" + endpoint + "?params=" + URLEncoder.encode(params, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("timestamp", timestamp);
		// With timestamp 100 and params {"pin":"1234"}, the signed text is 100{"pin":"1234"}100;
		// the hex digest goes into the hmac header.
		conn.setRequestProperty("hmac", DeviceUtils.hmacSha256(timestamp + params + timestamp, cache.apiSecret));
		// Returned unconnected and with the default GET method; the caller's getResponseCode sends
		// the request.
		return conn;
	}

	/**
	 * Only onActivityResumed acts; this callback and the ones below do nothing.
	 */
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

	/**
	 * Posted to the main handler, because rendering and measuring views must happen on the UI
	 * thread.
	 */
	static final class ScreenshotCapture implements Runnable {
		final OverlayController overlay;
		final String tag;
		final List positions;
		final Callback callback;

		ScreenshotCapture(OverlayController overlay, String tag, List positions, Callback callback) {
			this.overlay = overlay;
			this.tag = tag;
			this.positions = positions;
			this.callback = callback;
		}

		@Override
		public final void run() {
			// The view list is taken when the task runs, not when the button was clicked.
			OverlayController.uploadScreenshot(overlay, DeviceUtils.getVisibleViews(), tag, positions, callback);
		}
	}

	static final class CaptureButtonListener implements View.OnClickListener {
		final OverlayController overlay;

		CaptureButtonListener(OverlayController overlay) {
			this.overlay = overlay;
		}

		/**
		 * Captures the screen for the screen tag selected in the spinner; with none selected nothing
		 * is sent.
		 */
		@Override
		public final void onClick(View view) {
			// ShowScreenTags fills the spinner; before the tags arrive it has no selection.
			Spinner spinner = (Spinner) overlay.overlayView.findViewById(R.id.sydalio_spinner_screentag_select);
			String tag = (String) spinner.getSelectedItem();
			if (tag == null) {
				SydalioLogger.warn("No screen tag selected!");
				return;
			}
			// Each capture gets a fresh positions list, so regions from earlier screenshots are
			// not sent again.
			overlay.handler.post(new ScreenshotCapture(overlay, tag, new ArrayList<Region>(), new UploadResultCallback(this, tag)));
		}
	}

	/**
	 * Called on the upload task's background thread, hence the hop to the overlay's thread for the
	 * toast.
	 */
	static final class UploadResultCallback implements Callback {
		final CaptureButtonListener outer;
		final String tag;

		UploadResultCallback(CaptureButtonListener outer, String tag) {
			this.outer = outer;
			this.tag = tag;
		}

		private void onUploadResult(Boolean result) {
			// The message names the tag only on success.
			String resultMsg = (result) ? "Successfully uploaded screenshot for tag: " + tag + "!" : "Failed to upload screenshot!";
			SydalioLogger.debug(resultMsg);
			// Dropped if the overlay has been hidden in the meantime.
			OverlayController.postToOverlay(outer.overlay, new ShowUploadResult(this, resultMsg));
		}

		@Override
		public final void onResult(Object result) {
			onUploadResult((Boolean)result);
		}
	}

	static final class ShowUploadResult implements Runnable {
		final UploadResultCallback outer;
		final String message;

		ShowUploadResult(UploadResultCallback outer, String message) {
			this.outer = outer;
			this.message = message;
		}

		@Override
		public final void run() {
			// Uses the activity field as it stands when the toast is built.
			Toast.makeText(outer.outer.overlay.activity, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Receives the tag list from ScreenTagsTask on its background thread; null means the request
	 * failed.
	 */
	static final class ScreenTagsCallback implements Callback 
	{	
		final OverlayController overlay;

		ScreenTagsCallback(OverlayController overlay)
		{
			this.overlay = overlay;
		}

		private void onScreenTagsLoaded(List<String> result) {
			SydalioLogger.debug("loadScreentags result %s, size %s", result, (result != null) ? result.size() : null);
			if(result == null) {
				SydalioLogger.debug("Screen Tag List returned null!");
				return;
			}

			// The overlay may have been hidden while the request ran; postToOverlay checks again
			// when posting.
			if(overlay.overlayView == null) {
				SydalioLogger.debug("Overlay not found!");
				return;
			}

			OverlayController.postToOverlay(overlay, new ShowScreenTags(this, result));
		}

		@Override
		public final void onResult(Object result) {
			// Unchecked cast: ScreenTagsTask only passes a List<String> or null.
			onScreenTagsLoaded((List<String>)result);
		}
	}

	static final class ShowScreenTags implements Runnable {
		final ScreenTagsCallback outer;
		final List<String> screenTags;

		ShowScreenTags(ScreenTagsCallback outer, List<String> screenTags) {
			this.outer = outer;
			this.screenTags = screenTags;
		}

		/**
		 * Lists the screen tags in the overlay's spinner.
		 */
		@Override
		public final void run() {
			View overlayView = outer.overlay.overlayView;
			Spinner spinner = (Spinner) overlayView.findViewById(R.id.sydalio_spinner_screentag_select);
			// The adapter wraps the list directly, so the spinner shows the tags in server order.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(overlayView.getContext(), R.layout.sydalio_spinner_item, screenTags);
			adapter.setDropDownViewResource(R.layout.sydalio_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
	}

	/**
	 * Posts the screenshot and its text regions as multipart form data, and reports true only for
	 * status 200. The callback is told in every case, including after exceptions.
	 */
	static final class ScreenshotUploadTask extends AsyncTask {
		final OverlayController overlay;
		final List positions;
		final String screenTag;
		final byte[] image;

		ScreenshotUploadTask(OverlayController overlay, List positions, String screenTag, byte[] image) {
			this.overlay = overlay;
			this.positions = positions;
			this.screenTag = screenTag;
			this.image = image;
		}

		private Void uploadScreenshot(Callback<Boolean>... callback) {
			boolean success = false;

			String twoHyphens = "***";
			String boundary =  twoHyphens + System.currentTimeMillis() + twoHyphens;
			String lineEnd = "\r\n";
			String fileParameterName = "file";

			Map<String, Object> params = new HashMap<String, Object>();

			String baseURL 		= overlay.serverUrl;
			String screenshotURL = "";
			String bodyParamString;
			// positions holds Region objects; below it becomes a JSON array of {key, x, y, width,
			// height} objects.
			params.put("stringPositions", positions);
			params.put("screenTag", screenTag);
			params.put("deviceModel", DeviceUtils.deviceModel);
			params.put("platform", DeviceUtils.osName);
			params.put("operatingSystem", DeviceUtils.osVersion);
			params.put("bundleVersion", DeviceUtils.appVersion);
			String localeTag	= DeviceUtils.localeTag;
			// Sends the first language the cache has: for example "pt-BR" when present, else "pt",
			// else the base language.
			if(!overlay.cache.hasLanguage(localeTag))
			{
				localeTag	= DeviceUtils.languageCode;
				if(!overlay.cache.hasLanguage(localeTag))
				{
					localeTag	= overlay.cache.baseLanguage;
				}
			}
			params.put("deviceLanguageLong", localeTag);
			// Screen size in pixels, as read at init.
			params.put("width", DeviceUtils.screenWidth);
			params.put("height", DeviceUtils.screenHeight);

			screenshotURL 	= baseURL + "/v3/mobile-apps/sdk/" + overlay.cache.appId + "/uploadScreenshot";

			JSONObject jsonparams = new JSONObject();
			for (String key : params.keySet()) {
				try {
					Object val = params.get(key);
					// Strings in a list are copied as they are and Regions become objects;
					// elements of any other type are left out.
					if(val instanceof List)
					{
						JSONArray array = new JSONArray();
						List list = (List)val;
						for(Object el : list)
						{
							if(el instanceof String)
							{
								array.put(el);
							}
							else if(el instanceof Region)
							{
								JSONObject element = new JSONObject();
								Region region = (Region)el;
								element.put("key", region.key);
								element.put("x", region.x);
								element.put("y", region.y);
								element.put("width", region.width);
								element.put("height", region.height);
								array.put(element);
							}
						}
						jsonparams.put(key, array);
					}
					else
					{
						// Scalars such as the screen tag and the sizes are stored as plain JSON
						// values.
						jsonparams.put(key, val);
					}
				} catch (JSONException e) {
					// A key that fails to serialize is logged and left out, and the rest are still
					// sent.
					SydalioLogger.error("Error 165 - Error creating JSONObject", e
							.getLocalizedMessage(), e);
				}
			}

			SydalioLogger.debug("params as JSON : %s", jsonparams);

			String timestamp 	= Long.toString(Calendar.getInstance().getTimeInMillis() / 1000L);
			// The signed text and the request body use the same string, so the HashMap's key order
			// does not affect the signature.
			bodyParamString		= jsonparams.toString();
			String stringToMac 	= timestamp + bodyParamString + timestamp;
			SydalioLogger.debug("stringToMac : %s", stringToMac);
			String hmac 		= DeviceUtils.hmacSha256(stringToMac, overlay.cache.apiSecret);

			try {
				HttpURLConnection conn = null;

				try {
					final URL url = new URL(screenshotURL);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setRequestProperty("timestamp", timestamp);
					conn.setRequestProperty("hmac", hmac);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					// The boundary embeds the current time in milliseconds, so it differs for each
					// upload.
					conn.setRequestProperty("Content-Type",	"multipart/form-data; boundary=" + boundary);

					OutputStream out = conn.getOutputStream();

					// Two parts follow: the PNG under the field "file", then the JSON parameters
					// under "stringBody".
					out.write(lineEnd.getBytes());
					out.write(("--" + boundary + lineEnd).getBytes());
					out.write(("Content-Disposition: form-data; name=\""
							+ fileParameterName + "\";filename=\""
							+ "screenshot.png" + "\"" + lineEnd)
							.getBytes());
					out.write(("Content-Type: " + "image/png" + lineEnd)
							.getBytes());
					out.write(("Content-Length: " + image.length
							+ lineEnd).getBytes());
					out.write(lineEnd.getBytes());
					// The raw PNG bytes, framed by line ends as the multipart layout requires.
					out.write(image);
					out.write(lineEnd.getBytes());

					out.write(("--" + boundary + lineEnd).getBytes());
					out.write(("Content-Disposition: form-data; name=\"" + "stringBody" + "\"" + lineEnd)
							.getBytes());
					out.write(lineEnd.getBytes());
					out.write(bodyParamString.getBytes());
					out.write(lineEnd.getBytes());

					// A trailing "--" after the boundary closes the body.
					out.write(("--" + boundary + "--" + lineEnd).getBytes());

					out.flush();

					// Reading the status sends the request and waits for the reply.
					int responseCode = conn.getResponseCode();
					SydalioLogger.debug("response code %s", responseCode);
					if (responseCode != HttpURLConnection.HTTP_OK) {
						// parse the responsestring
						StringBuilder sb = new StringBuilder();
						InputStream errorStream = conn.getErrorStream();
						// Error bodies normally come on the error stream; the input stream is used
						// when there is none.
						BufferedReader rd = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : conn.getInputStream()));
						String line;
						while ((line = rd.readLine()) != null) {
							sb.append(line);
						}
						String response = sb.toString();
						conn.disconnect();

						JSONObject jsonObject = null;
						try {
							// A body that is not a JSON object is logged as unparseable.
							jsonObject = new JSONObject(response);
						} catch (Exception e) {
							SydalioLogger
									.error("Error 166 - Exception while parsing response. (%s)", e.getLocalizedMessage(), e);
						}

						if (jsonObject == null) {
							SydalioLogger.error("Error 167 - Failed to parse json response. (%s)", response);
						} else {
							String errorMessage = null;
							try {
								// The server's "message" field is logged with the status; without
								// one, a placeholder text is used.
								errorMessage = jsonObject.getString("message");
							} catch (JSONException ex) {
								SydalioLogger.debug("Error doesn't contain a message. (%s)", response);
							}
							String resolvedMessage;
							if (errorMessage != null) {
								resolvedMessage = errorMessage;
							} else {
								resolvedMessage = "No message found";
							}
							SydalioLogger.error("Error 168 - Response ErrorMessage: %s - StatusCode: %d", resolvedMessage, responseCode);
						}

					} else {

						// Only status 200 marks the upload as done.
						success = true;
					}
					conn.disconnect();
				} catch (MalformedURLException e) {
					SydalioLogger.error("Error 169 - MalformedURLException %s", e, e);
				} catch (IOException e) {
					SydalioLogger.error("Error 170 - IOException %s", e, e);
				} catch (Exception e) {
					// Any other exception is logged too, so the callback below is still reached,
					// with false.
					SydalioLogger.error("Error 171 - Exception %s", e, e);
				} finally {
					// Also on a failed write or read, so the streams and the connection are released.
					if (conn != null) {
						conn.disconnect();
					}
				}
			} finally {
				// Told in every case, with false after any failure. A null first callback is
				// skipped, but the array must have at least one element.
				if (callback[0] != null) {
					callback[0].onResult(success);
				}
			}
			return null;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// The array passed to execute was a Callback[], so this cast succeeds.
			return uploadScreenshot((Callback<Boolean>[])params);
		}
	}

	/**
	 * Fetches the app's screen tags as a JSON array of strings with a signed GET, and hands the
	 * list, or null when the request fails, to the callback.
	 */
	static final class ScreenTagsTask extends AsyncTask {
		final OverlayController overlay;

		ScreenTagsTask(OverlayController overlay) {
			this.overlay = overlay;
		}

		private Void loadScreenTags(Callback<List<String>>... callback) {
			List<String> screenTags = null;
			final String listScreenTagsURL = overlay.serverUrl + 
				"/v3/mobile-apps/sdk/" + 
				overlay.cache.appId + "/screenTag";

			// The endpoint takes no parameters, yet the empty object is still signed and sent in
			// the query.
			JSONObject jsonparams = new JSONObject();

			String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000L);
			String paramstring = jsonparams.toString();
			SydalioLogger.debug("paramstring : %s", paramstring);
			String stringToMac = timestamp + paramstring + timestamp;
			String hmac = DeviceUtils.hmacSha256(stringToMac, overlay.cache.apiSecret);

			try {
				HttpURLConnection conn = null;

				try {
					String screenTagUrl = listScreenTagsURL + "?params=" + URLEncoder.encode(paramstring, "UTF-8");
					URL url = new URL(screenTagUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Content-Type",	"application/json");
					conn.setRequestProperty("timestamp", timestamp);
					conn.setRequestProperty("hmac", hmac);

					int responseCode = conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						SydalioLogger.debug("parsing screenTags...");
						BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = in.readLine()) != null) {
							// Lines are joined with newlines, which the JSON parser treats as
							// whitespace.
							sb.append(line).append('\n');
						}

						SydalioLogger.debug("response %s", sb.toString());
						JSONArray responseObject = new JSONArray(sb.toString());

						// Created only after the body has parsed as a JSON array.
						screenTags = new ArrayList<String>();
						for (int i = 0; i < responseObject.length(); i++) {
							SydalioLogger.debug("screenTag %s", responseObject.getString(i));
							screenTags.add(responseObject.getString(i));
						}

					} else {

						// parse the responsestring
						StringBuilder sb = new StringBuilder();
						InputStream errorStream = conn.getErrorStream();
						BufferedReader rd = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : conn.getInputStream()));
						String line;
						while ((line = rd.readLine()) != null) {
							sb.append(line);
						}
						String response = sb.toString();
						conn.disconnect();

						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(response);
						} catch (Exception e) {
							SydalioLogger
									.error("Error 166 - Exception while parsing response. (%s)", e.getLocalizedMessage(), e);
						}

						if (jsonObject == null) {
							SydalioLogger.error("Error 167 - Failed to parse json response. (%s)", response);
						} else {
							String errorMessage = null;
							try {
								errorMessage = jsonObject.getString("message");
							} catch (JSONException ex) {
								SydalioLogger.debug("Error doesn't contain a message. (%s)", response);
							}
							String resolvedMessage;
							if (errorMessage != null) {
								resolvedMessage = errorMessage;
							} else {
								resolvedMessage = "No message found";
							}
							SydalioLogger.error("Error 168 - Response ErrorMessage: %s - StatusCode: %d", resolvedMessage, responseCode);
						}
					} 
					conn.disconnect();
				} catch (MalformedURLException e) {
					SydalioLogger.error("Error 169 - MalformedURLException %s", e, e);
				} catch (IOException e) {
					SydalioLogger.error("Error 170 - IOException %s", e, e);
				} catch (Exception e) {
					SydalioLogger.error("Error 171 - Exception %s", e, e);
				} finally {
					// Also on a failed write or read, so the streams and the connection are released.
					if (conn != null) {
						conn.disconnect();
					}
				}
			} finally {
				// Called once in every case, with null when the request failed or the body did not
				// parse as an array.
				if (callback[0] != null) {
					callback[0].onResult(screenTags);
				}
			}
			return null;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Same cast as in ScreenshotUploadTask: showOverlay passes a Callback[].
			return loadScreenTags((Callback<List<String>>[])params);
		}
	}
}
