package com.ixdanix.spilsdk.events;

import android.content.Context;

/**
 * Holder of the SDK's predefined events, made with the SDK's context.
 */
public class DefaultEvents {

	private Context context;

	public DefaultEvents(Context context) {

		// The context is kept exactly as passed.
		this.context = context;
	}
}
