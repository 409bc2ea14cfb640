/*
 * Holds a Chartboost app id and app signature as strings that start empty, set and read through
 * plain accessors with no checks.
 */
package com.ixdanix.spilsdk.models.config;

/**
 *  Configuration for Chartboost.
 */
public class Chartboost {

    private String appId        = "";
    private String appSignature   = "";

    public Chartboost() {

    }

    public String getAppId() {
        return appId;
    }

    public String getAppSignature() {
        return appSignature;
    }

    public void setAppId( String appId ) {
        this.appId = appId;
    }

    public void setAppSignature( String signature ) {
        this.appSignature = signature;
    }
}
