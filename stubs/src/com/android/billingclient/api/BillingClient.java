package com.android.billingclient.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play billing (an outside service that is not rebuilt). It holds no purchase of its own: every
 * order is unpaid unless a test's own call sets it as paid with {@link #setPurchase(Purchase)}.
 */
public class BillingClient {

	private static final Map<String, Purchase> paidOrders = new HashMap<>();

	private boolean ready;

	public BillingClient(Context context) {
	}

	public void startConnection() {
		// Ready at once; real Play billing connects asynchronously.
		ready = true;
	}

	/**
	 * @return The purchase of a paid order; null for an unpaid one, or when the client is not connected.
	 */
	public Purchase queryPurchase(String orderId) {
		synchronized (paidOrders) {
			return ready ? paidOrders.get(orderId) : null;
		}
	}

	/**
	 * Marks the purchase's order as paid. Only tests call this.
	 */
	public static void setPurchase(Purchase purchase) {
		synchronized (paidOrders) {
			paidOrders.put(purchase.getOrderId(), purchase);
		}
	}
}
