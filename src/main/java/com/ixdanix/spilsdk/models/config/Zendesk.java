package com.ixdanix.spilsdk.models.config;

/**
 *  Configuration for Zendesk.
 */
public class Zendesk {

    /**
     * All three values stay null when the config has no zendesk section or leaves a key out.
     */
    private String subdomain;
    private String appId;
    private String oauthClientId;

    /**
     * Gson builds this through the no-argument constructor and sets the fields by their names.
     */
    public Zendesk() {
    }

    public String getAppId() {
        return appId;
    }

    public String getOauthClientId() {
        return oauthClientId;
    }

    public String getSubdomain() {
        return subdomain;
    }
}
