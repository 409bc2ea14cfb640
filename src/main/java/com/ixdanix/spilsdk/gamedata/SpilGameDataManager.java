/*
 * Loads the game data text lazily, from storage first and the bundled asset second, and keeps it
 * as a string. On first demand it parses that text with Gson into a SpilGameData model; the id
 * lookups scan that model's lists. processGameData replaces the text, drops the parsed model so
 * the next getGameData rebuilds it, stores the text, and then notifies the callbacks. Both the
 * text and the model are shared state guarded by the instance lock.
 */
package com.ixdanix.spilsdk.gamedata;

import android.content.Context;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.config.spil.SpilConfigManager;
import com.ixdanix.spilsdk.models.gamedata.SpilGameData;
import com.ixdanix.spilsdk.models.gamedata.bundles.Bundle;
import com.ixdanix.spilsdk.models.gamedata.currencies.Currency;
import com.ixdanix.spilsdk.models.gamedata.items.Item;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.ixdanix.spilsdk.utils.storage.StorageUtil;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Manager for the game data: the game's bundled "defaultGameData.json" until the backend's reply to requestGameData
 * replaces it; that reply is stored.
 */
public class SpilGameDataManager {

    private static SpilGameDataManager mInstance;

    private Context context;
    private Gson gson = new Gson();
    /**
     * Stays null when storage holds nothing and the asset read fails, so each later
     * getSpilGameData call tries again.
     */
    private String gameDataJSON;
    /**
     * Parsed form of gameDataJSON. It is reset to null whenever the text changes, so it is rebuilt
     * lazily from the current text.
     */
    private SpilGameData gameData;

    private SpilGameDataManager( Context context ) {
        // Only the application context is kept, so the singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SpilGameDataManager getInstance( Context context ) {
        // The first caller's context builds the instance; contexts passed by later calls are
        // ignored.
        if ( mInstance == null ) {
            mInstance = new SpilGameDataManager( context );
        }
        return mInstance;
    }

    /**
     * @return the game data as JSON, or null when there is none
     */
    public synchronized String getSpilGameData() {
        if ( gameDataJSON == null ) {
            // Storage is read before the asset, so a stored backend reply wins over the bundled
            // default.
            gameDataJSON = StorageUtil.getInstance( context ).getString( "spilGameData", null );
            if ( gameDataJSON == null ) {
                try {
                    gameDataJSON = SpilConfigManager.readAsset( context, "defaultGameData.json" );
                } catch ( IOException e ) {
                    LoggingUtil.e( "The game data could not be read: " + e.getMessage() );
                }
            }
        }
        return gameDataJSON;
    }

    /**
     * Keeps the game data of the backend's reply and tells the game that it is available.
     */
    public void processGameData( JSONObject receivedGameData ) {
        // The lock covers only the state change; the callback fires after the lock is released, so
        // delivery to Unity does not hold it.
        synchronized ( this ) {
            gameDataJSON = receivedGameData.toString();
            // Without this reset, getGameData would keep returning the bundles, currencies and
            // items parsed from the old text.
            gameData = null;
            StorageUtil.getInstance( context ).putString( "spilGameData", gameDataJSON );
        }
        SpilSdk.getInstance( context ).getGameDataCallbacks().gameDataAvailable();
    }

    public synchronized SpilGameData getGameData() {
        // getSpilGameData loads the text if needed, and the lock is reentrant. When no text can be
        // found, this returns null and the lookups below return null too.
        if ( gameData == null && getSpilGameData() != null ) {
            gameData = gson.fromJson( gameDataJSON, SpilGameData.class );
        }
        return gameData;
    }

    /**
     * Linear scan in list order, so with duplicate ids the first match wins. For example, with
     * bundles of ids 3 and 7, getBundle(7) checks 3, then returns the second bundle.
     */
    public Bundle getBundle( int bundleId ) {
        SpilGameData gameData = getGameData();
        if ( gameData != null ) {
            for ( Bundle bundle : gameData.getBundles() ) {
                if ( bundle.getId() == bundleId ) {
                    return bundle;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getBundle over the currencies list.
     */
    public Currency getCurrency( int currencyId ) {
        SpilGameData gameData = getGameData();
        if ( gameData != null ) {
            for ( Currency currency : gameData.getCurrencies() ) {
                if ( currency.getId() == currencyId ) {
                    return currency;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getBundle over the items list.
     */
    public Item getItem( int itemId ) {
        SpilGameData gameData = getGameData();
        if ( gameData != null ) {
            for ( Item item : gameData.getItems() ) {
                if ( item.getId() == itemId ) {
                    return item;
                }
            }
        }
        return null;
    }
}
