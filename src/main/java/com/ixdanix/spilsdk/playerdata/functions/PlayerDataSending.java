package com.ixdanix.spilsdk.playerdata.functions;

import android.content.Context;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.models.playerdata.UserProfile;

public class PlayerDataSending {

    public static void sendUpdatePlayerDataEvent( Context context, Gson gson, UserProfile userProfile, boolean updatedWallet, boolean updatedInventory, String bundle, String reason, String location, String details, String receiptId ) {
        throw new UnsupportedOperationException( "issue 5" );
    }

    public static void sendUpdatePlayerDataEvent( Context context, UserProfile userProfile ) {
        throw new UnsupportedOperationException( "issue 5" );
    }

    public static void sendUpdatePlayerDataEvent( Context context, Gson gson, UserProfile userProfile, String reason ) {
        throw new UnsupportedOperationException( "issue 5" );
    }
}
