package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.util.Log;

import com.zendesk.sdk.model.access.Identity;

/**
 * Stand-in for the Zendesk support SDK's configuration (an outside service that is not rebuilt): it keeps the
 * account values and identity it was started with, and logs the start under the tag "Zendesk".
 */
public enum ZendeskConfig {

	INSTANCE;

	private String subdomain;
	private String appId;
	private String oauthClientId;
	private Identity identity;

	public void init(Context context, String subdomain, String appId, String oauthClientId) {
		this.subdomain = subdomain;
		this.appId = appId;
		this.oauthClientId = oauthClientId;
		Log.i("Zendesk", "Initialised for " + getZendeskUrl());
	}

	public void setIdentity(Identity identity) {
		this.identity = identity;
	}

	/**
	 * The account's address, which its screens show.
	 */
	public String getZendeskUrl() {
		return "https://" + subdomain + ".zendesk.com";
	}
}
