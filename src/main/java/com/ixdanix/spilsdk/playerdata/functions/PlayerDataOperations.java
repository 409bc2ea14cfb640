package com.ixdanix.spilsdk.playerdata.functions;

import android.content.Context;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.gamedata.SpilGameDataManager;
import com.ixdanix.spilsdk.models.gamedata.SpilGameData;
import com.ixdanix.spilsdk.models.gamedata.bundles.Bundle;
import com.ixdanix.spilsdk.models.gamedata.bundles.BundleItem;
import com.ixdanix.spilsdk.models.gamedata.currencies.Currency;
import com.ixdanix.spilsdk.models.gamedata.items.Item;
import com.ixdanix.spilsdk.models.playerdata.UpdatedData;
import com.ixdanix.spilsdk.models.playerdata.UserProfile;
import com.ixdanix.spilsdk.models.playerdata.inventory.Inventory;
import com.ixdanix.spilsdk.models.playerdata.inventory.PlayerItem;
import com.ixdanix.spilsdk.models.playerdata.wallet.PlayerCurrency;
import com.ixdanix.spilsdk.models.playerdata.wallet.Wallet;
import com.ixdanix.spilsdk.playerdata.PlayerDataManager;

/**
 * Changes of the player data made by the game. Each change counts one more in the offset of the wallet or inventory
 * that it changes, and adds to the deltas that the backend has yet to confirm; it is stored in the profile, told to
 * the player data callbacks and sent to the backend. The resets are told and sent by {@link PlayerDataManager}.
 */
public class PlayerDataOperations {

    /**
     * The inventory anew from the game data's items, with their initial values.
     */
    public static UserProfile resetInventory( UserProfile userProfile, SpilGameData gameData ) {
        Inventory inventory = new Inventory();
        // The new offset is one past the old one, so the count of changes keeps rising across a
        // reset. For example, an offset of 7 becomes 8.
        inventory.setOffset( userProfile.getInventory().getOffset() + 1 );
        // Items that the player held but the game data no longer has are dropped.
        for ( Item item : gameData.getItems() ) {
            inventory.getItemsMap().put( item.getId(), new PlayerItem( item ) );
        }
        userProfile.setInventory( inventory );
        return store( PlayerDataInitialisation.inventoryInitialValues( userProfile, SpilSdk.context ) );
    }

    public static UserProfile resetUserProfile( UserProfile userProfile, SpilGameData gameData ) {
        // The wallet is reset first, then the inventory. Each step stores the profile, so it is
        // stored twice.
        return resetInventory( resetWallet( userProfile, gameData ), gameData );
    }

    /**
     * The wallet anew from the game data's currencies, with their initial values.
     */
    public static UserProfile resetWallet( UserProfile userProfile, SpilGameData gameData ) {
        Wallet wallet = new Wallet();
        wallet.setOffset( userProfile.getWallet().getOffset() + 1 );
        for ( Currency currency : gameData.getCurrencies() ) {
            wallet.getCurrenciesMap().put( currency.getId(), new PlayerCurrency( currency ) );
        }
        userProfile.setWallet( wallet );
        return store( PlayerDataInitialisation.walletInitialValues( userProfile, SpilSdk.context ) );
    }

    /**
     * Adds what the bundle holds: its currencies to the wallet and its items to the inventory.
     */
    public static void updateInventoryWithBundle( Context context, UserProfile userProfile, Bundle bundle, Gson gson, String reason, String location, String details, String receiptId ) {
        // A bundle moves both offsets, even when it holds only currencies or only items.
        UpdatedData updatedData = new UpdatedData();
        for ( BundleItem bundleItem : bundle.getItems() ) {
            // Every type other than a currency is treated as an item.
            if ( BundleItem.CURRENCY.equals( bundleItem.getType() ) ) {
                // A currency that the wallet lacks is skipped, while an item that the inventory
                // lacks is added from the game data.
                PlayerCurrency currency = userProfile.getWallet().getCurrenciesMap().get( bundleItem.getId() );
                if ( currency != null ) {
                    // If a bundle names the same currency twice, it is added to twice and listed
                    // twice.
                    updatedData.getCurrencies().add( addCurrency( currency, bundleItem.getAmount() ) );
                }
            } else {
                Item item = SpilGameDataManager.getInstance( context ).getItem( bundleItem.getId() );
                if ( item != null ) {
                    updatedData.getItems().add( addItem( userProfile, item, bundleItem.getAmount() ) );
                }
            }
        }
        changed( context, gson, userProfile, updatedData, true, true, bundle, reason, location, details, receiptId );
    }

    /**
     * Adds the amount, negative to subtract, to the item; an item that the player did not hold yet is added.
     */
    public static void updateInventoryWithItem( Context context, UserProfile userProfile, Item item, Gson gson, int amount, String location, String reason, String details, String receiptId, String customExtraData ) {
        UpdatedData updatedData = new UpdatedData();
        // The result is not bounded, so a negative amount can leave the item below zero.
        updatedData.getItems().add( addItem( userProfile, item, amount ) );
        // Only the inventory's offset moves.
        changed( context, gson, userProfile, updatedData, false, true, null, reason, location, details, receiptId );
    }

    public static void updateWallet( Context context, UserProfile userProfile, PlayerCurrency playerCurrency, Gson gson, int delta, String reason, String location, String details, String receiptId ) {
        UpdatedData updatedData = new UpdatedData();
        // The currency must be the object from the profile's wallet map. Changing any other object
        // leaves the stored profile as it was.
        updatedData.getCurrencies().add( addCurrency( playerCurrency, delta ) );
        // Only the wallet's offset moves.
        changed( context, gson, userProfile, updatedData, true, false, null, reason, location, details, receiptId );
    }

    private static PlayerCurrency addCurrency( PlayerCurrency currency, int delta ) {
        // Balance and delta move together. The balance shows the change at once, and the delta
        // holds it until the backend confirms it. For example, balance 100 and delta 0 with -30
        // added give balance 70 and delta -30.
        currency.setCurrentBalance( currency.getCurrentBalance() + delta );
        currency.setDelta( currency.getDelta() + delta );
        return currency;
    }

    private static PlayerItem addItem( UserProfile userProfile, Item item, int amount ) {
        PlayerItem playerItem = userProfile.getInventory().getItemsMap().get( item.getId() );
        // An item that is not held yet starts from a new PlayerItem built from the game data item.
        if ( playerItem == null ) {
            playerItem = new PlayerItem( item );
            userProfile.getInventory().getItemsMap().put( item.getId(), playerItem );
        }
        // As with currencies, amount 2 and delta 1 with 3 added give amount 5 and delta 4.
        playerItem.setAmount( playerItem.getAmount() + amount );
        playerItem.setDelta( playerItem.getDelta() + amount );
        return playerItem;
    }

    private static void changed( Context context, Gson gson, UserProfile userProfile, UpdatedData updatedData, boolean updatedWallet, boolean updatedInventory, Bundle bundle, String reason, String location, String details, String receiptId ) {
        // The offsets rise before the profile is stored and sent, so both the stored profile and
        // the event carry the new count.
        if ( updatedWallet ) {
            userProfile.getWallet().setOffset( userProfile.getWallet().getOffset() + 1 );
        }
        if ( updatedInventory ) {
            userProfile.getInventory().setOffset( userProfile.getInventory().getOffset() + 1 );
        }
        store( userProfile );
        // The callbacks hear of the change before it is sent. They do not wait for the backend to
        // confirm it.
        SpilSdk.getInstance( context ).getPlayerDataCallbacks().playerDataUpdated( reason, updatedData );
        PlayerDataSending.sendUpdatePlayerDataEvent( context, gson, userProfile, updatedWallet, updatedInventory, bundle, reason, location, details, receiptId );
    }

    private static UserProfile store( UserProfile userProfile ) {
        // Uses the SDK's static context, not the context of the caller.
        PlayerDataManager.getInstance( SpilSdk.context ).updateUserProfile( userProfile );
        return userProfile;
    }
}
