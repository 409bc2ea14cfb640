package com.sydalio.android;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OverlayController$8 extends AsyncTask {
	final OverlayController owner;
	final OverlayController overlay;
	final List positions;
	final String screenTag;
	final byte[] image;

	OverlayController$8(OverlayController owner, OverlayController overlay, List positions, String screenTag, byte[] image) {
		this.owner = owner;
		this.overlay = overlay;
		this.positions = positions;
		this.screenTag = screenTag;
		this.image = image;
	}

	/**
	 * Posts the screenshot and its metadata as multipart form data and always reports success or
	 * failure through callback[0], even when an exception is thrown.
	 */
	private Void uploadScreenshot(Callback<Boolean>... callback) {
		boolean success = false;

		String twoHyphens = "***";
		// The boundary wraps the current millisecond time in "***", e.g. "***1700000000000***", so
		// it differs between uploads.
		String boundary =  twoHyphens + System.currentTimeMillis() + twoHyphens;
		String lineEnd = "\r\n";
		String fileParameterName = "file";

		Map<String, Object> params = new HashMap<String, Object>();

		String baseURL 		= overlay.serverUrl;
		String screenshotURL = "";
		String bodyParamString;
		params.put("stringPositions", positions);
		params.put("screenTag", screenTag);
		params.put("deviceModel", DeviceUtils.deviceModel);
		params.put("platform", DeviceUtils.osName);
		params.put("operatingSystem", DeviceUtils.osVersion);
		params.put("bundleVersion", DeviceUtils.appVersion);
		// Language fallback: full locale tag, then bare language code, then the cache's base
		// language, so the server gets a language the cache holds.
		String localeTag	= DeviceUtils.localeTag;
		if(!overlay.cache.hasLanguage(localeTag))
		{
			localeTag	= DeviceUtils.languageCode;
			if(!overlay.cache.hasLanguage(localeTag))
			{
				localeTag	= overlay.cache.baseLanguage;
			}
		}
		params.put("deviceLanguageLong", localeTag);
		params.put("width", DeviceUtils.screenWidth);
		params.put("height", DeviceUtils.screenHeight);

		screenshotURL 	= baseURL + "/v3/mobile-apps/sdk/" + overlay.cache.appId + "/uploadScreenshot";

		JSONObject jsonparams = new JSONObject();
		for (String key : params.keySet()) {
			try {
				Object val = params.get(key);
				// Lists become JSON arrays; only String and Region elements are kept, any other
				// element type is silently dropped.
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
					jsonparams.put(key, val);
				}
			} catch (JSONException e) {
				SydalioLogger.error("Error 165 - Error creating JSONObject", e
						.getLocalizedMessage(), e);
			}
		}

		SydalioLogger.debug("params as JSON : %s", jsonparams);

		// Timestamp is in whole seconds, e.g. 1700000000123 ms becomes "1700000000".
		String timestamp 	= Long.toString(Calendar.getInstance().getTimeInMillis() / 1000L);
		bodyParamString		= jsonparams.toString();
		// The signed text is the timestamp, the exact body JSON, then the timestamp again;
		// bodyParamString must be sent unchanged or the hmac will not match.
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
				conn.setRequestProperty("Content-Type",	"multipart/form-data; boundary=" + boundary);

				OutputStream out = conn.getOutputStream();

				// Part order matters: the PNG file part first, then the JSON "stringBody" part,
				// then the closing boundary with trailing "--".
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
				out.write(image);
				out.write(lineEnd.getBytes());

				out.write(("--" + boundary + lineEnd).getBytes());
				out.write(("Content-Disposition: form-data; name=\"" + "stringBody" + "\"" + lineEnd)
						.getBytes());
				out.write(lineEnd.getBytes());
				out.write(bodyParamString.getBytes());
				out.write(lineEnd.getBytes());

				out.write(("--" + boundary + "--" + lineEnd).getBytes());

				out.flush();

				// Reading the response code completes the request; only HTTP 200 counts as
				// success.
				int responseCode = conn.getResponseCode();
				SydalioLogger.debug("response code %s", responseCode);
				if (responseCode != HttpURLConnection.HTTP_OK) {
					// parse the responsestring
					StringBuilder sb = new StringBuilder();
					InputStream errorStream = conn.getErrorStream();
					// Error bodies come from the error stream when present, otherwise from the
					// normal input stream.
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
							// A missing "message" field is not an error; "No message found" is
							// logged instead.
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

					success = true;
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
			// Only the first callback is used; passing no arguments makes callback[0] throw here.
			if (callback[0] != null) {
				callback[0].onResult(success);
			}
		}
		return null;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return uploadScreenshot((Callback<Boolean>[])params);
	}
}
