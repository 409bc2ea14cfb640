package com.fyber;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Fyber rewarded video network (an ad service that is not rebuilt). Once started with the app's ids
 * it always has a rewarded video. Showing it reports the start at once, and the end with the reward when the video's
 * length has passed; every video earns the same reward.
 */
public class Fyber {

	public static final int VIDEO_SECONDS = 30;
	public static final String REWARD_CURRENCY = "coins";
	public static final int REWARD_AMOUNT = 10;

	public Fyber(String appId, String securityToken) {
		System.out.println("Fyber started for app " + appId);
	}

	public boolean hasAd(String adType) {
		// Always true here; a real network can have no video.
		return adType.equals("rewardVideo");
	}

	public void showVideo(final VideoListener listener) {
		listener.onVideoStarted();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				listener.onVideoFinished(REWARD_CURRENCY, REWARD_AMOUNT);
			}
		}, VIDEO_SECONDS * 1000);
	}

	public interface VideoListener {

		void onVideoStarted();

		void onVideoFinished(String currencyName, int amount);
	}
}
