/*
 * Holds three Google settings (a project number, an analytics id and an IAPKey) as strings that
 * start empty; callers set them and read them back with no checks.
 */
package com.ixdanix.spilsdk.models.config;

/**
 *  Configuration for Google Services.
 */
public class GoogleServices {

    private String googleProjectNumber = "";
    private String analyticsId         = "";
	private String IAPKey = "";

    public GoogleServices() {
    }

    public String getAnalyticsId() {
        return analyticsId;
    }

    public String getGoogleProjectNumber() {
        return googleProjectNumber;
    }
	
	public String getIAPKey() {
		return IAPKey;
	}

    public void setAnalyticsId( String id ) {
        this.analyticsId = id;
    }

    public void setGoogleProjectNumber( String googleProjectNumber ) {
        this.googleProjectNumber = googleProjectNumber;
    }
	
	/**
	 * Stores the key as given, so a null passed here is what getIAPKey later returns.
	 */
	public void setIAPKey( String key ) {
        this.IAPKey = key;
    }
	
}
