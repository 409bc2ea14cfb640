package com.ixdanix.spilsdk.playerdata.functions;

import android.content.Context;

import com.ixdanix.spilsdk.gamedata.SpilGameDataManager;
import com.ixdanix.spilsdk.models.gamedata.currencies.Currency;
import com.ixdanix.spilsdk.models.gamedata.items.Item;
import com.ixdanix.spilsdk.models.playerdata.UserProfile;
import com.ixdanix.spilsdk.models.playerdata.inventory.Inventory;
import com.ixdanix.spilsdk.models.playerdata.inventory.PlayerItem;
import com.ixdanix.spilsdk.models.playerdata.wallet.PlayerCurrency;
import com.ixdanix.spilsdk.models.playerdata.wallet.Wallet;
import com.ixdanix.spilsdk.playerdata.PlayerDataManager;

/**
 * Applies the backend's player data to the profile, the first data as well as the answer to an update. An offset
 * counts the changes that a wallet or inventory holds: the backend's is taken unless its offset is lower than the
 * profile's, which then holds changes that the backend has yet to receive (the first data) or that came after (the
 * answer to an earlier update). A value that the backend changed sets {@link PlayerDataManager#updated}.
 */
public class PlayerDataProcessing {

    public static UserProfile walletInit( Context context, UserProfile userProfile, Wallet receivedWallet ) {
        // The first data goes through the same rules as an update, including the offset check.
        return walletUpdate( context, userProfile, receivedWallet );
    }

    public static UserProfile inventoryInit( Context context, UserProfile userProfile, Inventory receivedInventory ) {
        return inventoryUpdate( context, userProfile, receivedInventory );
    }

    /**
     * Takes the backend's balances and offset; the backend has confirmed the deltas. A currency that the profile does
     * not hold yet is added from the game data; one that the game data lacks is left out.
     */
    public static UserProfile walletUpdate( Context context, UserProfile userProfile, Wallet receivedWallet ) {
        Wallet wallet = userProfile.getWallet();
        // Equal offsets are taken, so the answer to the latest change is applied. For example,
        // with a profile offset of 5 and a received offset of 4, the profile is kept whole,
        // together with its unconfirmed deltas.
        if ( receivedWallet.getOffset() < wallet.getOffset() ) {
            return userProfile;
        }
        // Only currencies in the reply are touched. Those that it leaves out keep their balance
        // and delta.
        for ( PlayerCurrency receivedCurrency : receivedWallet.getCurrenciesMap().values() ) {
            PlayerCurrency currency = wallet.getCurrenciesMap().get( receivedCurrency.getId() );
            if ( currency == null ) {
                Currency gameDataCurrency = SpilGameDataManager.getInstance( context ).getCurrency( receivedCurrency.getId() );
                if ( gameDataCurrency == null ) {
                    // The currency is skipped rather than added, so the wallet holds only
                    // currencies that the game data knows.
                    continue;
                }
                currency = new PlayerCurrency( gameDataCurrency );
                wallet.getCurrenciesMap().put( currency.getId(), currency );
            }
            // The flag is set only on a real difference, so a reply that matches the profile does
            // not set it.
            if ( currency.getCurrentBalance() != receivedCurrency.getCurrentBalance() ) {
                currency.setCurrentBalance( receivedCurrency.getCurrentBalance() );
                PlayerDataManager.getInstance( context ).updated = true;
            }
            // The delta is cleared even when the balance matched, because the backend's balance
            // already includes it.
            currency.setDelta( 0 );
        }
        // The offset is taken even when no balance changed.
        wallet.setOffset( receivedWallet.getOffset() );
        return userProfile;
    }

    public static UserProfile inventoryUpdate( Context context, UserProfile userProfile, Inventory receivedInventory ) {
        Inventory inventory = userProfile.getInventory();
        // The same rules as walletUpdate apply, here to items and their amounts.
        if ( receivedInventory.getOffset() < inventory.getOffset() ) {
            return userProfile;
        }
        for ( PlayerItem receivedItem : receivedInventory.getItemsMap().values() ) {
            PlayerItem item = inventory.getItemsMap().get( receivedItem.getId() );
            if ( item == null ) {
                Item gameDataItem = SpilGameDataManager.getInstance( context ).getItem( receivedItem.getId() );
                if ( gameDataItem == null ) {
                    continue;
                }
                item = new PlayerItem( gameDataItem );
                inventory.getItemsMap().put( item.getId(), item );
            }
            if ( item.getAmount() != receivedItem.getAmount() ) {
                item.setAmount( receivedItem.getAmount() );
                PlayerDataManager.getInstance( context ).updated = true;
            }
            // The delta is cleared even when the amount matched, because the backend's amount
            // already includes it.
            item.setDelta( 0 );
        }
        // The offset is taken even when no amount changed.
        inventory.setOffset( receivedInventory.getOffset() );
        return userProfile;
    }
}
