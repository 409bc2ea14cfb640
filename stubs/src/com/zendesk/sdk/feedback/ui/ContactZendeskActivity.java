package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.network.impl.ZendeskConfig;

/**
 * Stand-in for Zendesk's contact screen: it names the account that a message would go to.
 */
public class ContactZendeskActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Contact us at " + ZendeskConfig.INSTANCE.getZendeskUrl());
		setContentView(text);
	}
}
