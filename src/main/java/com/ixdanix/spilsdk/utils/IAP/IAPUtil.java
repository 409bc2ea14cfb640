package com.ixdanix.spilsdk.utils.IAP;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.SpilSdkBase;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

/**
 * Tracking of in-app purchases made through Google Play.
 */
public class IAPUtil {

	/**
	 * Set only by initIAP. processIAPPurchaseEvent uses it without a check, so initIAP has to run
	 * before any purchase is processed.
	 */
	private static BillingClient billingClient;

	/**
	 * Connects to Google Play billing, which is asked about each purchase's order.
	 */
	public static void initIAP(Context context) {

		billingClient = new BillingClient(context);
		billingClient.startConnection();
	}

	/**
	 * The purchase event is tracked, with the order's details from billing, only when billing confirms the order as
	 * paid. A tracked purchase is kept in the recent IAP events.
	 */
	public static void processIAPPurchaseEvent(Context context, Event event, String orderId) {

		// Billing is asked per order id. A null purchase stops the event before any data is added
		// or anything is tracked.
		Purchase purchase = billingClient.queryPurchase(orderId);
		if (purchase == null) {
			LoggingUtil.e("IAP purchase not tracked: Google Play billing does not confirm order " + orderId + " as paid");
			return;
		}

		event.addCustomData("orderId", orderId);
		event.addCustomData("skuId", purchase.getSku());
		event.addCustomData("token", purchase.getPurchaseToken());
		SpilSdk.getInstance(context).trackEvent(event, null);
		// Kept only after the event has been passed to trackEvent, with the billing data already
		// in it.
		SpilSdkBase.getRecentIAPEvents().add(event);
	}
}
