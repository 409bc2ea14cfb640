/*
 * Holds the Adjust app token as a mutable string that starts empty rather than null.
 */
package com.ixdanix.spilsdk.models.config;

/**
 *  Configuration for Adjust.
 */
public class Adjust {

    private String appToken = "";

    public Adjust() {
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken( String token ) {
        this.appToken = token;
    }
}
