package com.chartboost.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the Chartboost ad network (an ad service that is not rebuilt). Once started with the app's ids it has
 * interstitials and a more-apps screen; that screen is an empty dialog which reports when it opens and closes.
 */
public class Chartboost {

	private final Context context;

	public Chartboost(Context context, String appId, String appSignature) {
		this.context = context;
		System.out.println("Chartboost started for app " + appId);
	}

	public boolean hasAd(String adType) {
		// Always true here; real Chartboost must cache an ad first.
		return adType.equals("interstitial") || adType.equals("moreApps");
	}

	public void showMoreApps(final MoreAppsListener listener) {
		Dialog dialog = new Dialog(context);
		dialog.setTitle("More apps");
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				listener.onMoreAppsOpened();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				listener.onMoreAppsClosed();
			}
		});
		dialog.show();
	}

	public interface MoreAppsListener {

		void onMoreAppsOpened();

		void onMoreAppsClosed();
	}
}
