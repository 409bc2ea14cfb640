package com.zendesk.sdk.model.access;

/**
 * Stand-in for Zendesk's user identity.
 */
public interface Identity {
}
