package com.zendesk.sdk.support;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.network.impl.ZendeskConfig;

/**
 * Stand-in for Zendesk's help center screen: it names the account whose articles it would show.
 */
public class SupportActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Help center of " + ZendeskConfig.INSTANCE.getZendeskUrl());
		setContentView(text);
	}
}
