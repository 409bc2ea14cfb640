/*
 * Holds the Spil app token, a Google feature flag and a subdomain for the base url. The subdomain
 * has two setters: the Context one writes an override flag and the value to the SDK's storage and
 * appends a dot, while the plain one only sets the field.
 */
package com.ixdanix.spilsdk.models.config;

import android.content.Context;

import com.ixdanix.spilsdk.SpilSdk;

/**
 * Configuration for Spil
 */
public class Spil {

    private String appToken                   = "";
    private boolean googleFeaturePermission   = false;
    private String subDomain                  = "";

    public Spil() {
    }

    public String getAppToken() {
        return appToken;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public boolean isGoogleFeature() {
        return googleFeaturePermission;
    }

    public void setAppToken( String token ) {
        this.appToken = token;
    }

    public void setGoogleFeature( boolean enabled ) {
        this.googleFeaturePermission = enabled;
    }

    /**
     * Set {@param subDomain} for the base url. Then set it in the {@link com.ixdanix.spilsdk.utils.storage.StorageUtil}
     * 
     * @param context Context
     * @param subDomain Subdomain as String
     */
    public void setSubDomain( Context context, String subDomain ) {
        // The override flag is stored before any check, so it is set even when the subdomain is
        // empty.
        SpilSdk.getInstance( context ).getStorageUtil().putBoolean( "spilSubdomainOverride", true );
        if ( !subDomain.equals( "" ) ) {
            // A non-empty value gets a trailing dot, e.g. "eu" becomes "eu.", while an empty value
            // stays empty; a null subDomain throws at the equals call.
            subDomain = subDomain + ".";
        }
        this.subDomain = subDomain;
        SpilSdk.getInstance( context ).getStorageUtil().putString( "spilSubdomain", subDomain );
    }
    
    /**
     * Sets the field as given, without adding a dot or writing to storage.
     */
    public void setSubDomain( String subDomain ) {
        this.subDomain = subDomain;
    }
    
}
