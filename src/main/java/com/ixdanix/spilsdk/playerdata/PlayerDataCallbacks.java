/*
 * Routes player data events to one destination: the registered OnPlayerDataListener if one was
 * given, otherwise a UnitySendMessage call to the "SpilSDK" object with a string payload.
 * Availability sends an empty string, errors send a JSON object with id, name and message, and
 * updates send the reason plus currency and item arrays built through Gson. If the Unity class is
 * missing or JSON building fails, the event is only logged.
 */
package com.ixdanix.spilsdk.playerdata;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.models.playerdata.UpdatedData;
import com.ixdanix.spilsdk.models.playerdata.inventory.PlayerItem;
import com.ixdanix.spilsdk.models.playerdata.wallet.PlayerCurrency;
import com.ixdanix.spilsdk.utils.error.ErrorCodes;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks for player data events, sent to the listener or to Unity.
 */
public class PlayerDataCallbacks {

    /**
     * Stays null with the no-argument constructor, which sends every event to Unity instead.
     */
    private OnPlayerDataListener playerDataListener = null;


    public PlayerDataCallbacks() {

    }

    public PlayerDataCallbacks(OnPlayerDataListener cb) {
        this.playerDataListener = cb;
    }

    public void playerDataAvailable() {
        if (playerDataListener != null) {
            playerDataListener.PlayerDataAvailable();
        } else {
            try {
                UnityPlayer.UnitySendMessage( "SpilSDK", "PlayerDataAvailable", "");
            } catch ( NoClassDefFoundError e ) {
                LoggingUtil.v("You need to register the PlayerDataCallback in order to receive information or something went wrong with Unity");
            }
        }
    }

    public void playerDataError(ErrorCodes playerDataError) {
        // Logged on both routes, before choosing where the error goes.
        LoggingUtil.v("Player data error with reason: " + playerDataError);
        if (playerDataListener != null) {
            playerDataListener.PlayerDataError(playerDataError);
        } else {
            try {
                JSONObject error = new JSONObject();
                error.put("id",playerDataError.getId());
                error.put("name",playerDataError.getName());
                error.put("message",playerDataError.getMessage());
                UnityPlayer.UnitySendMessage("SpilSDK", "PlayerDataError", error.toString());
            } catch ( NoClassDefFoundError | JSONException e ) {
                LoggingUtil.v("You need to register the PlayerDataCallback in order to receive information or something went wrong with Unity");
            }
        }
    }

    public void playerDataUpdated(String reason, UpdatedData updatedData) {

        if (playerDataListener != null) {
            playerDataListener.PlayerDataUpdated(reason, updatedData);
        } else {
            try {
                Gson gson = new Gson();
                // Gson serialises updatedData only for this log line; a null value is written as
                // "null".
                LoggingUtil.v("Player data update with reason: " + reason + " and data: " + gson.toJson(updatedData));
                JSONObject playerData = new JSONObject();
                playerData.put("reason",reason);
                // With null data, as the reset paths in PlayerDataManager pass, only the reason is
                // sent, e.g. {"reason":"Reset"}.
                if(updatedData!=null) {
                    ArrayList<PlayerCurrency> currencies = updatedData.getCurrencies();
                    JSONArray currenciesJson = new JSONArray();
                    // Each currency goes to a Gson string and back into a JSONObject so it nests
                    // as an object rather than as a quoted string.
                    for (PlayerCurrency currency : currencies) {
                        currenciesJson.put(new JSONObject(gson.toJson(currency)));
                    }
                    playerData.put("currencies",currenciesJson);

                    ArrayList<PlayerItem> items = updatedData.getItems();
                    JSONArray itemsJson = new JSONArray();
                    for (PlayerItem item : items) {
                        itemsJson.put(new JSONObject(gson.toJson(item)));
                    }
                    playerData.put("items",itemsJson);
                }
                
                UnityPlayer.UnitySendMessage( "SpilSDK", "PlayerDataUpdated", playerData.toString());
                // Returning here skips the log line below, which runs only after a caught
                // NoClassDefFoundError or JSONException.
                return;
            } catch ( NoClassDefFoundError e ) {
            } catch (JSONException e) {
            }
            LoggingUtil.v("You need to register the PlayerDataCallback in order to receive information or something went wrong with Unity");
        }
    }
}
