/*
 * Asks for one runtime permission per request through the activity given to setActivity, and sends
 * each answer to Unity as a JSON object with the permission, whether it was granted and the
 * caller's callback string. Every request gets a fresh request code mapped to that callback. The
 * activity has to pass its permission result on to onRequestPermissionResult, which finds the
 * callback by its code and drops the mapping.
 */
package com.ixdanix.spilsdk.utils.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for dangerous permissions through the current activity and sends each answer to Unity.
 */
public class PermissionBuilder {

	private static PermissionBuilder instance;

	/**
	 * Held as a Context; requests are only made when it is actually an Activity.
	 */
	private Context activity;
	private int requestCode = 100;
	private HashMap<Integer, String> callbacks = new HashMap<>();

	public static synchronized PermissionBuilder getInstance() {

		if (instance == null) {
			instance = new PermissionBuilder();
		}
		return instance;
	}

	public void setActivity(Context context) {

		this.activity = context;
	}

	/**
	 * Asks for the permission. With a rationale, a dialog first explains why when Android says the user should be
	 * told, and the question follows when it is closed.
	 *
	 * @param callback
	 * 		Passed back to Unity with the answer.
	 */
	public void requestPermission(final String permission, final String callback, boolean setRationale) {

		if (!(activity instanceof Activity)) {
			LoggingUtil.e("Permission " + permission + " can only be requested from an activity");
			return;
		}

		final Activity currentActivity = (Activity) activity;
		if (setRationale && currentActivity.shouldShowRequestPermissionRationale(permission)) {
			new AlertDialog.Builder(currentActivity)
				.setMessage(callback)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						ask(currentActivity, permission, callback);
					}
				})
				.show();
		} else {
			ask(currentActivity, permission, callback);
		}
	}

	private void ask(Activity currentActivity, String permission, String callback) {

		// Post-increment: the first request uses 100 and the next 101, so answers to overlapping
		// requests each find their own callback.
		int code = requestCode++;
		callbacks.put(code, callback);
		currentActivity.requestPermissions(new String[]{permission}, code);
	}

	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

		// Removed so that each code is answered once; a code not issued here yields a null
		// callback, which is still sent in the JSON.
		String callback = callbacks.remove(requestCode);
		for (int i = 0; i < permissions.length; i++) {
			try {
				JSONObject result = new JSONObject();
				result.put("permission", permissions[i]);
				// A result missing from grantResults counts as not granted rather than failing on
				// the index.
				result.put("granted", i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED);
				result.put("callback", callback);
				// Without the Unity player classes this throws NoClassDefFoundError, which is
				// caught and logged below.
				UnityPlayer.UnitySendMessage("SpilSDK", "PermissionResponse", result.toString());
			} catch (JSONException | NoClassDefFoundError e) {
				LoggingUtil.v("Permission result for " + permissions[i] + " could not be sent to Unity");
			}
		}
	}
}
