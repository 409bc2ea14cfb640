package com.ixdanix.spilsdk.events;

import com.ixdanix.spilsdk.events.response.ResponseEvent;

/**
 * Listener for the backend's reply to a tracked event.
 */
public interface EventActionListener {

	/**
	 * This is called with the reply to the event that the listener was passed with.
	 */
	void onResponse(ResponseEvent responseEvent);
}
