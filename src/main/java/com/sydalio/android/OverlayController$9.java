package com.sydalio.android;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OverlayController$9 extends AsyncTask {
	final OverlayController owner;
	final OverlayController overlay;

	OverlayController$9(OverlayController owner, OverlayController overlay) {
		this.owner = owner;
		this.overlay = overlay;
	}

	/**
	 * Fetches the app's screen tags and always delivers them to callback[0]; the list stays null
	 * on any failure or non-200 response.
	 */
	private Void loadScreenTags(Callback<List<String>>... callback) {
		List<String> screenTags = null;
		final String listScreenTagsURL = overlay.serverUrl + 
			"/v3/mobile-apps/sdk/" + 
			overlay.cache.appId + "/screenTag";

		// The request params are an empty JSON object, so the signed text is timestamp + "{}" +
		// timestamp.
		JSONObject jsonparams = new JSONObject();

		String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000L);
		String paramstring = jsonparams.toString();
		SydalioLogger.debug("paramstring : %s", paramstring);
		String stringToMac = timestamp + paramstring + timestamp;
		String hmac = DeviceUtils.hmacSha256(stringToMac, overlay.cache.apiSecret);

		try {
			HttpURLConnection conn = null;

			try {
				// The same JSON that was signed is sent URL-encoded in the params query parameter.
				String screenTagUrl = listScreenTagsURL + "?params=" + URLEncoder.encode(paramstring, "UTF-8");
				URL url = new URL(screenTagUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Content-Type",	"application/json");
				conn.setRequestProperty("timestamp", timestamp);
				conn.setRequestProperty("hmac", hmac);

				int responseCode = conn.getResponseCode();
				if (responseCode == 200) {
					SydalioLogger.debug("parsing screenTags...");
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						sb.append(line).append('\n');
					}

					SydalioLogger.debug("response %s", sb.toString());
					// The body must be a JSON array of strings; a parse failure is caught below
					// and yields a null list.
					JSONArray responseObject = new JSONArray(sb.toString());

					// The list is only created after the array parses, so an empty array gives an
					// empty list rather than null.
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
			// Only callback[0] is read; calling without arguments makes this throw.
			if (callback[0] != null) {
				callback[0].onResult(screenTags);
			}
		}
		return null;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return loadScreenTags((Callback<List<String>>[])params);
	}
}
