package com.ixdanix.spilsdk.playerdata.functions;

import android.content.Context;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.models.gamedata.SpilGameData;
import com.ixdanix.spilsdk.models.gamedata.bundles.Bundle;
import com.ixdanix.spilsdk.models.gamedata.items.Item;
import com.ixdanix.spilsdk.models.playerdata.UserProfile;
import com.ixdanix.spilsdk.models.playerdata.wallet.PlayerCurrency;

public class PlayerDataOperations {

    public static UserProfile resetInventory( UserProfile userProfile, SpilGameData gameData ) {
        throw new UnsupportedOperationException( "issue 5" );
    }

    public static UserProfile resetUserProfile( UserProfile userProfile, SpilGameData gameData ) {
        throw new UnsupportedOperationException( "issue 5" );
    }

    public static UserProfile resetWallet( UserProfile userProfile, SpilGameData gameData ) {
        throw new UnsupportedOperationException( "issue 5" );
    }

    public static void updateInventoryWithBundle( Context context, UserProfile userProfile, Bundle bundle, Gson gson, String reason, String location, String details, String receiptId ) {
        throw new UnsupportedOperationException( "issue 5" );
    }

    public static void updateInventoryWithItem( Context context, UserProfile userProfile, Item item, Gson gson, int amount, String location, String reason, String details, String receiptId, String customExtraData ) {
        throw new UnsupportedOperationException( "issue 5" );
    }

    public static void updateWallet( Context context, UserProfile userProfile, PlayerCurrency playerCurrency, Gson gson, int delta, String reason, String location, String details, String receiptId ) {
        throw new UnsupportedOperationException( "issue 5" );
    }
}
