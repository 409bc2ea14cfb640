package com.ixdanix.spilsdk.utils.IAP;

import android.content.Context;

import com.ixdanix.spilsdk.events.Event;

/**
 * Tracking of in-app purchases made through Google Play.
 */
public class IAPUtil {

	public static void initIAP(Context context) {
		// TODO issue 9
	}

	public static void processIAPPurchaseEvent(Context context, Event event, String orderId) {

		throw new UnsupportedOperationException("issue 9");
	}
}
