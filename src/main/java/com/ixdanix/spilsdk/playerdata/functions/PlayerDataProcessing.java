package com.ixdanix.spilsdk.playerdata.functions;

import android.content.Context;

import com.ixdanix.spilsdk.models.playerdata.UserProfile;
import com.ixdanix.spilsdk.models.playerdata.inventory.Inventory;
import com.ixdanix.spilsdk.models.playerdata.wallet.Wallet;

public class PlayerDataProcessing {

    public static UserProfile walletInit( Context context, UserProfile userProfile, Wallet receivedWallet ) {
        throw new UnsupportedOperationException( "issue 5" );
    }

    public static UserProfile inventoryInit( Context context, UserProfile userProfile, Inventory receivedInventory ) {
        throw new UnsupportedOperationException( "issue 5" );
    }

    public static UserProfile walletUpdate( Context context, UserProfile userProfile, Wallet receivedWallet ) {
        throw new UnsupportedOperationException( "issue 5" );
    }

    public static UserProfile inventoryUpdate( Context context, UserProfile userProfile, Inventory receivedInventory ) {
        throw new UnsupportedOperationException( "issue 5" );
    }
}
