/*
 * Robolectric tests of the game activity's advertisement calls, checked through the messages kept
 * for Unity under each name (AdAvailable, AdNotAvailable, AdStart, AdFinished). Most tests first
 * launch through launchWithAds, which blocks until the backend's advertisement reply has been
 * handled. The second test instead turns advertisement start-up off and starts each network
 * itself, to show that requests are refused until then.
 */
package com.ixdanix.spilsdk.ads;

import android.os.Looper;

import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.SpilSdkBase;
import com.ixdanix.spilsdk.SpilTestBase;
import com.ixdanix.spilsdk.activities.SpilUnityActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends SpilTestBase {

	@Test
	public void advertisementReplyStartsTheNamedProviders() throws Exception {

		SpilUnityActivity game = launchWithAds();
		game.requestAd("Fyber", "rewardVideo", false);
		game.requestAd("Chartboost", "moreApps", false);
		game.requestAd("DFP", "interstitial", false);
		// One entry per available answer, in request order, so the three requests give three ad
		// types.
		assertEquals(Arrays.asList("rewardVideo", "moreApps", "interstitial"), unity("AdAvailable"));
	}

	@Test
	public void unstartedOrUnknownProviderHasNoAdUntilUnityStartsIt() throws Exception {

		// Turns advertisement start-up off, so no network is running when the game is launched on
		// the next line.
		new SpilSdkBase.Builder(context).disableAdvertisementInit();
		SpilUnityActivity game = launchGame().get();
		game.requestAd("Fyber", "rewardVideo", false);
		game.requestAd("Chartboost", "interstitial", false);
		game.requestAd("DFP", "interstitial", false);
		game.requestAd("Elsewhere", "interstitial", false);
		// With nothing started, playMoreApps is refused too and adds the fifth entry, moreApps,
		// after the four requests, the unknown network's among them.
		game.playMoreApps();
		assertEquals(Arrays.asList("rewardVideo", "interstitial", "interstitial", "interstitial", "moreApps"),
			unity("AdNotAvailable"));

		// Each start call takes that network's own credentials; afterwards the same three requests
		// are answered as available, and the unknown network is not asked again.
		game.startFyber("fyber-app-id", "fyber-security-token");
		game.startChartboost("chartboost-app-id", "chartboost-app-signature");
		game.startDFP("/000000000/dfp-ad-unit");
		game.requestAd("Fyber", "rewardVideo", false);
		game.requestAd("Chartboost", "interstitial", false);
		game.requestAd("DFP", "interstitial", false);
		assertEquals(Arrays.asList("rewardVideo", "interstitial", "interstitial"), unity("AdAvailable"));
	}

	@Test
	public void playVideoShowsTheAvailableVideoOnceWithItsReward() throws Exception {

		SpilUnityActivity game = launchWithAds();
		// No video has been requested yet, so playing is refused and reports rewardVideo.
		game.playVideo();
		assertEquals(Collections.singletonList("rewardVideo"), unity("AdNotAvailable"));

		game.requestAd("Fyber", "rewardVideo", false);
		game.playVideo();
		assertEquals(1, unity("AdStart").size());
		assertEquals(0, unity("AdFinished").size());
		// Advancing the main looper's clock by 30 seconds lets the video finish; AdFinished then
		// carries the network, the type and the reward of 10 coins as JSON.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(Collections.singletonList("{\"network\":\"Fyber\",\"type\":\"rewardVideo\","
			+ "\"reward\":{\"currencyName\":\"coins\",\"amount\":10}}"), unity("AdFinished"));

		// Playing again without a new request is refused, so one request serves one play.
		game.playVideo();
		assertEquals(2, unity("AdNotAvailable").size());
	}

	@Test
	public void playMoreAppsOpensAndClosesTheScreen() throws Exception {

		SpilUnityActivity game = launchWithAds();
		game.playMoreApps();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, unity("AdStart").size());
		assertEquals(0, unity("AdFinished").size());

		// Dismissing the latest dialog acts as the user closing the more-apps screen; the idle
		// runs the close handling so AdFinished arrives.
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("{\"network\":\"Chartboost\",\"type\":\"moreApps\"}"), unity("AdFinished"));
	}

	/**
	 * Launches the game and waits until the backend's advertisement reply has been handled.
	 */
	private SpilUnityActivity launchWithAds() throws Exception {

		SpilUnityActivity game = launchGame().get();
		// A one-element array lets the lambda change the flag, since a captured local must be
		// effectively final; |= keeps it true once an advertisement reply has been seen, whatever
		// replies follow.
		boolean[] handled = {false};
		SpilSdk.getInstance(game).setOnEventReceived(reply -> handled[0] |= "advertisement".equals(reply.getName()));
		waitFor("the advertisement reply", () -> handled[0]);
		return game;
	}
}
