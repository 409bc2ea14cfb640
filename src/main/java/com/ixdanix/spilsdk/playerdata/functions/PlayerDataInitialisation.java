package com.ixdanix.spilsdk.playerdata.functions;

import android.content.Context;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.config.spil.SpilConfigManager;
import com.ixdanix.spilsdk.gamedata.SpilGameDataManager;
import com.ixdanix.spilsdk.models.gamedata.SpilGameData;
import com.ixdanix.spilsdk.models.gamedata.currencies.Currency;
import com.ixdanix.spilsdk.models.gamedata.items.Item;
import com.ixdanix.spilsdk.models.playerdata.UserProfile;
import com.ixdanix.spilsdk.models.playerdata.inventory.PlayerItem;
import com.ixdanix.spilsdk.models.playerdata.wallet.PlayerCurrency;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the user profile: from storage, or on a first run from the game data and the game's bundled
 * "defaultPlayerData.json", which gives each currency's and item's initial value.
 */
public class PlayerDataInitialisation {

    /**
     * Gson gives null for null or empty JSON, so the result may be null.
     */
    public static UserProfile initUserProfileFromPrefs( Context context, Gson gson, String userProfileJSON ) {
        return gson.fromJson( userProfileJSON, UserProfile.class );
    }

    /**
     * Every currency and item of the game data, each with its initial value.
     *
     * @return the profile, or null when there is no game data
     */
    public static UserProfile initUserProfileFromAssets( Context context, Gson gson ) {
        SpilGameData gameData = SpilGameDataManager.getInstance( context ).getGameData();
        if ( gameData == null ) {
            return null;
        }

        UserProfile userProfile = new UserProfile();
        // The maps are filled before the initial values are read, because those only set entries
        // that are already there. An id in the asset that the game data lacks is skipped.
        for ( Currency currency : gameData.getCurrencies() ) {
            userProfile.getWallet().getCurrenciesMap().put( currency.getId(), new PlayerCurrency( currency ) );
        }
        for ( Item item : gameData.getItems() ) {
            userProfile.getInventory().getItemsMap().put( item.getId(), new PlayerItem( item ) );
        }
        // The two steps touch different parts of the profile, so their order does not change the
        // result.
        return walletInitialValues( inventoryInitialValues( userProfile, context ), context );
    }

    /**
     * Sets each item of the inventory to the amount that the player data asset gives it.
     */
    public static UserProfile inventoryInitialValues( UserProfile userProfile, Context context ) {
        JSONArray initialItems = readInitialValues( context, "inventory", "items" );
        if ( userProfile == null || initialItems == null ) {
            return userProfile;
        }
        for ( int i = 0; i < initialItems.length(); i++ ) {
            JSONObject initialItem = initialItems.optJSONObject( i );
            // optInt gives 0 for a missing id, so such an entry sets the item with id 0, if there
            // is one.
            PlayerItem item = userProfile.getInventory().getItemsMap().get( initialItem.optInt( "id" ) );
            if ( item != null ) {
                // A missing "initialValue" sets 0. Items that the asset does not list keep the
                // amount they had.
                item.setAmount( initialItem.optInt( "initialValue" ) );
            }
        }
        return userProfile;
    }

    /**
     * Sets each currency of the wallet to the balance that the player data asset gives it.
     */
    public static UserProfile walletInitialValues( UserProfile userProfile, Context context ) {
        JSONArray initialCurrencies = readInitialValues( context, "wallet", "currencies" );
        if ( userProfile == null || initialCurrencies == null ) {
            return userProfile;
        }
        for ( int i = 0; i < initialCurrencies.length(); i++ ) {
            JSONObject initialCurrency = initialCurrencies.optJSONObject( i );
            // optInt gives 0 for a missing id, so such an entry sets the currency with id 0, if
            // there is one.
            PlayerCurrency currency = userProfile.getWallet().getCurrenciesMap().get( initialCurrency.optInt( "id" ) );
            if ( currency != null ) {
                // A missing "initialValue" sets 0. Currencies that the asset does not list keep
                // their balance, which is 0 for a new PlayerCurrency.
                currency.setCurrentBalance( initialCurrency.optInt( "initialValue" ) );
            }
        }
        return userProfile;
    }

    /**
     * The asset is read and parsed again on every call, so a full initialisation reads it twice.
     */
    private static JSONArray readInitialValues( Context context, String section, String list ) {
        try {
            return new JSONObject( SpilConfigManager.readAsset( context, "defaultPlayerData.json" ) )
                    .getJSONObject( section ).getJSONArray( list );
        } catch ( IOException | JSONException e ) {
            // A missing asset or section is only logged. The profile then keeps the values it
            // already had.
            LoggingUtil.e( "The player data could not be read: " + e.getMessage() );
            return null;
        }
    }
}
