package com.google.android.gms.ads.doubleclick;

/**
 * Stand-in for Google's DFP ad serving (an ad service that is not rebuilt). Once started with an ad unit id it has
 * interstitials.
 */
public class DFP {

	public DFP(String adUnitId) {
		System.out.println("DFP started for ad unit " + adUnitId);
	}

	public boolean hasAd(String adType) {
		return adType.equals("interstitial");
	}
}
