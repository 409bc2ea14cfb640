package com.ixdanix.spilsdk.playerdata.functions;

import android.content.Context;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.internal.PlayerDataEvent;
import com.ixdanix.spilsdk.models.gamedata.bundles.Bundle;
import com.ixdanix.spilsdk.models.playerdata.UserProfile;

/**
 * Sends the player data to the backend in an "updatePlayerData" event. The backend answers with its player data,
 * which comes back through SpilSdk.processResponseEvent to PlayerDataManager.processPlayerDataUpdate.
 */
public class PlayerDataSending {

    /**
     * Sends the wallet and/or the inventory, each with its offset, and why, where and through which purchase they
     * changed. Values that are null are left out of the event.
     */
    public static void sendUpdatePlayerDataEvent( Context context, Gson gson, UserProfile userProfile, boolean updatedWallet, boolean updatedInventory, Bundle bundle, String reason, String location, String details, String receiptId ) {
        PlayerDataEvent playerDataEvent = new PlayerDataEvent();
        playerDataEvent.setUpdatePlayerData();
        // A part that did not change is left out of the event entirely.
        if ( updatedWallet ) {
            // The copy from BuildForJSON is sent, so the event holds the list with its offset
            // rather than the map.
            playerDataEvent.addCustomData( "wallet", gson.toJsonTree( userProfile.getWallet().BuildForJSON() ) );
        }
        if ( updatedInventory ) {
            playerDataEvent.addCustomData( "inventory", gson.toJsonTree( userProfile.getInventory().BuildForJSON() ) );
        }
        playerDataEvent.addCustomData( "bundle", bundle );
        playerDataEvent.addCustomData( "reason", reason );
        playerDataEvent.addCustomData( "location", location );
        playerDataEvent.addCustomData( "reasonDetails", details );
        playerDataEvent.addCustomData( "transactionId", receiptId );
        SpilSdk.getInstance( context ).trackEvent( playerDataEvent, null );
    }

    /**
     * Sends the whole player data as it is.
     */
    public static void sendUpdatePlayerDataEvent( Context context, UserProfile userProfile ) {
        // Neither offset rises here, unlike a change made through PlayerDataOperations. The
        // backend receives the counts as they stand.
        sendUpdatePlayerDataEvent( context, SpilSdk.getInstance( context ).getGson(), userProfile, true, true, null, null, null, null, null );
    }

    public static void sendUpdatePlayerDataEvent( Context context, Gson gson, UserProfile userProfile, String reason ) {
        // This sends both parts with a reason, but with no bundle, location, details or receipt.
        sendUpdatePlayerDataEvent( context, gson, userProfile, true, true, null, reason, null, null, null );
    }
}
