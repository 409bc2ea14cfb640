package com.android.billingclient.api;

/**
 * Stand-in for a Google Play purchase: the order, the product bought and the purchase's token.
 */
public class Purchase {

	private final String orderId;
	private final String sku;
	private final String purchaseToken;

	public Purchase(String orderId, String sku, String purchaseToken) {
		this.orderId = orderId;
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
