/*
 * Holds five Firebase settings with getters and no setters. Gson fills the fields by reflection
 * through SpilConfigManager.getFirebase, and a key the section omits leaves its field null.
 */
package com.ixdanix.spilsdk.models.config;

/**
 *  Configuration for Firebase.
 */
public class Firebase {

    private String applicationId;
    private String apiKey;
    private String gcmSenderId;
    private String databaseUrl;
    private String storageBucket;

    public Firebase() {
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public String getStorageBucket() {
        return storageBucket;
    }
}
