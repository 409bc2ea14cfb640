package com.ixdanix.spilsdk.events.internal;

import com.ixdanix.spilsdk.events.Event;

/**
 * The event sent every minute of a session. It is never sent again from the persisted events.
 */
public class HeartbeatEvent extends Event {
}
