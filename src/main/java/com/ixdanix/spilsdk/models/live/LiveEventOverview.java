/*
 * Holds one live event's data: its id, start and end dates, current stage, whether it came from
 * the start stage, its items and its config. Items and config start as empty JSON containers and
 * the current stage as null. Setters replace these references outright, and getters return the
 * same objects, so changes made through them alter this overview.
 */
package com.ixdanix.spilsdk.models.live;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LiveEventOverview
 */
public class LiveEventOverview {

    /**
     * Null until set, unlike the item and config fields, so readers must check it before use.
     */
    private JSONObject currentStage = null;
    /**
     * Both dates and the id default to 0 until their setters run.
     */
    private long endDate;
    private boolean fromStartStage;
    private JSONArray eventItems = new JSONArray();
    private int liveEventId;
    private JSONObject liveEventConfig  = new JSONObject();
    private long startDate;

    public LiveEventOverview() {
    }

    public JSONObject getCurrentStage() {
        return currentStage;
    }

    public long getEndDate() {
        return endDate;
    }

    public JSONArray getEventItems() {
        return eventItems;
    }

    public JSONObject getLiveEventConfig() {
        return liveEventConfig;
    }

    public int getLiveEventId() {
        return liveEventId;
    }

    public long getStartDate() {
        return startDate;
    }

    public boolean isFromStartStage() {
        return fromStartStage;
    }

    public void setCurrentStage( JSONObject currentStage ) {
        this.currentStage = currentStage;
    }

    public void setEndDate( long endDate ) {
        this.endDate = endDate;
    }

    public void setEventItems( JSONArray eventItems ) {
        this.eventItems = eventItems;
    }

    public void setFromStartStage( boolean fromStartStage ) {
        this.fromStartStage = fromStartStage;
    }

    public void setLiveEventConfig( JSONObject liveEventConfig ) {
        this.liveEventConfig = liveEventConfig;
    }

    public void setLiveEventId( int liveEventId ) {
        this.liveEventId = liveEventId;
    }

    public void setStartDate( long startDate ) {
        this.startDate = startDate;
    }
}
