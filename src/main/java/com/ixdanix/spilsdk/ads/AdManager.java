package com.ixdanix.spilsdk.ads;

import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.fyber.Fyber;
import com.google.android.gms.ads.doubleclick.DFP;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for the ad providers: Fyber (rewarded videos), Chartboost (interstitials and more apps) and DFP
 * (interstitials). A provider is started by the backend's reply to advertisementInit or by Unity, and answers ad
 * requests from then on; the answers go to the SDK's AdCallbacks.
 */
public class AdManager {

	private static final String REWARD_VIDEO = "rewardVideo";
	private static final String MORE_APPS = "moreApps";

	/**
	 * There is one instance, and it keeps the context of the first call. Contexts passed later are
	 * ignored.
	 */
	private static AdManager mInstance;

	private Context context;
	private Fyber fyber;
	private Chartboost chartboost;
	private DFP dfp;
	private boolean videoAvailable;

	private AdManager(Context context) {

		this.context = context;
	}

	public static synchronized AdManager getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new AdManager(context);
		}
		return mInstance;
	}

	/**
	 * The reply names each provider to start with its ids, e.g. "providers": {"DFP": {"adUnitId": "..."}}.
	 */
	public void processAdvertisementInit(JSONObject data) {

		// Each provider named in the reply is started, and a provider that is not named is
		// skipped. An id that is missing reaches the provider as optString's fallback.
		JSONObject providers = data.optJSONObject("providers");
		if (providers == null) {
			LoggingUtil.e("The advertisement reply names no providers");
			return;
		}
		JSONObject ids = providers.optJSONObject("Fyber");
		if (ids != null) {
			startFyber(ids.optString("appId"), ids.optString("securityToken"));
		}
		ids = providers.optJSONObject("Chartboost");
		if (ids != null) {
			setupChartBoost(ids.optString("appId"), ids.optString("appSignature"));
		}
		ids = providers.optJSONObject("DFP");
		if (ids != null) {
			startDFP(ids.optString("adUnitId"));
		}
	}

	/**
	 * Starting a provider again replaces the earlier provider object.
	 */
	public void startFyber(String appId, String token) {

		fyber = new Fyber(appId, token);
	}

	public void setupChartBoost(String appId, String appSignature) {

		chartboost = new Chartboost(context, appId, appSignature);
	}

	public void startDFP(String adUnitId) {

		dfp = new DFP(adUnitId);
	}

	/**
	 * Asks the provider for an ad of that type. An unknown provider, or one that was not started, has none.
	 */
	public void requestAd(String provider, String adType) {

		// The provider name is matched case-sensitively and must not be null, because a switch on
		// a null string throws.
		boolean available;
		switch (provider) {
			case "Fyber":
				available = fyber != null && fyber.hasAd(adType);
				break;
			case "Chartboost":
				available = chartboost != null && chartboost.hasAd(adType);
				break;
			case "DFP":
				available = dfp != null && dfp.hasAd(adType);
				break;
			default:
				available = false;
		}

		if (available) {
			// Rewarded videos come from Fyber, and playVideo shows the one found here.
			if (adType.equals(REWARD_VIDEO)) {
				videoAvailable = true;
			}
			getAdCallbacks().adAvailable(adType);
		} else {
			getAdCallbacks().adNotAvailable(adType);
		}
	}

	/**
	 * Shows the rewarded video that a request found; each video is shown once.
	 */
	public void playVideo() {

		// If requestAd has not found a rewarded video, Unity hears that none is available.
		if (!videoAvailable) {
			getAdCallbacks().adNotAvailable(REWARD_VIDEO);
			return;
		}
		// The flag is cleared before showing, so a second call reports "not available" until the
		// next request finds another video.
		videoAvailable = false;
		fyber.showVideo(new Fyber.VideoListener() {

			@Override
			public void onVideoStarted() {

				getAdCallbacks().adStart();
			}

			@Override
			public void onVideoFinished(String currencyName, int amount) {

				// If a reward field cannot be put, that is logged and the reward is sent with the
				// fields that were put.
				JSONObject reward = new JSONObject();
				try {
					reward.put("currencyName", currencyName);
					reward.put("amount", amount);
				} catch (JSONException e) {
					LoggingUtil.e("The reward could not be read: " + e.getMessage());
				}
				getAdCallbacks().adFinished("Fyber", REWARD_VIDEO, reward);
			}
		});
	}

	/**
	 * Shows Chartboost's more-apps screen, the only provider that has one.
	 */
	public void playMoreApps() {

		if (chartboost == null) {
			getAdCallbacks().adNotAvailable(MORE_APPS);
			return;
		}
		// Opening the screen reports AdStart, and closing it reports AdFinished with no reward.
		chartboost.showMoreApps(new Chartboost.MoreAppsListener() {

			@Override
			public void onMoreAppsOpened() {

				getAdCallbacks().adStart();
			}

			@Override
			public void onMoreAppsClosed() {

				getAdCallbacks().adFinished("Chartboost", MORE_APPS, null);
			}
		});
	}

	/**
	 * The callbacks are looked up on every call rather than kept here.
	 */
	private AdCallbacks getAdCallbacks() {

		return SpilSdk.getInstance(context).getAdCallbacks();
	}
}
