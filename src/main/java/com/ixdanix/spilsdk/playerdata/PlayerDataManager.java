package com.ixdanix.spilsdk.playerdata;

import android.content.Context;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.internal.PlayerDataEvent;
import com.ixdanix.spilsdk.gamedata.SpilGameDataManager;
import com.ixdanix.spilsdk.models.gamedata.SpilGameData;
import com.ixdanix.spilsdk.models.gamedata.bundles.Bundle;
import com.ixdanix.spilsdk.models.gamedata.items.Item;
import com.ixdanix.spilsdk.models.playerdata.UpdatedData;
import com.ixdanix.spilsdk.models.playerdata.UserProfile;
import com.ixdanix.spilsdk.models.playerdata.inventory.Inventory;
import com.ixdanix.spilsdk.models.playerdata.inventory.PlayerItem;
import com.ixdanix.spilsdk.models.playerdata.wallet.PlayerCurrency;
import com.ixdanix.spilsdk.models.playerdata.wallet.Wallet;
import com.ixdanix.spilsdk.playerdata.functions.PlayerDataInitialisation;
import com.ixdanix.spilsdk.playerdata.functions.PlayerDataOperations;
import com.ixdanix.spilsdk.playerdata.functions.PlayerDataProcessing;
import com.ixdanix.spilsdk.playerdata.functions.PlayerDataSending;
import com.ixdanix.spilsdk.utils.error.ErrorCodes;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.ixdanix.spilsdk.utils.storage.StorageUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Manager for playerdata interactions.
 */
public class PlayerDataManager {
    
    public static final String ADD       = "add";
    public static final String SUBTRACT  = "subtract";
    /**
     * Guards creation of the singleton alone; the instance field is volatile, so no thread sees
     * it before it is built.
     */
    private static final Object lock   = new Object();
    private static volatile PlayerDataManager mInstance = null;

    public String lastLocation;
    public String lastReason;
    public String lastReasonDetails;
    public String lastTransactionId;
    public boolean loadFailedFired;
    public long timeoutCheck;
    
    /**
     * These flags are set elsewhere and consumed here; each is cleared once its event has been
     * fired.
     */
    public boolean updated = false;
    public boolean initialValue = false;
    
    private Context context;
    private UserProfile userProfile;
    private Gson gson;
    public StorageUtil storageUtil;


    /**
     *  Construct method
     *
     * @param context app context
     */
    private PlayerDataManager ( Context context ) {
        this.context     = context;
        this.gson        = SpilSdk.getInstance( context ).getGson();
        this.storageUtil = SpilSdk.getInstance( context ).getStorageUtil();
        // Loads the profile eagerly, so building the manager can read storage and, on first run,
        // write the profile from assets.
        this.userProfile = getUserProfile();
    }

    /**
     *  Returns the singleton instance, creating it on first use.
     *
     * @param context app context
     * @return {@link PlayerDataManager}
     */
    public static PlayerDataManager getInstance( Context context ) {
        // Double-checked locking creates a single instance; the context passed on the first call
        // is the one kept for good.
        if ( mInstance == null ) {
            synchronized ( lock ) {
                if ( mInstance == null ) {
                    mInstance = new PlayerDataManager( context );
                }
            }
        }
        return mInstance;
    }

    /**
     *  Return current {@link com.ixdanix.spilsdk.models.playerdata.inventory.Inventory}.
     *
     * @return  inventory as JSON, or null if there is no user profile
     */
    public String getInventory() {
        Inventory result;

        UserProfile userProfile = getUserProfile();
        if ( userProfile == null ) {
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks()
                    .playerDataError( ErrorCodes.InventoryNotFound );
            return null;
        } else {
            result = userProfile.getInventory().BuildForJSON();
        }
        return gson.toJson( result );
    }

    /**
     * Get playerCurrency with the {@param currencyId}.
     *
     * @param currencyId The id of the currency
     * @return {@link PlayerCurrency}
     */
    public PlayerCurrency getPlayerCurrency ( int currencyId ) {
        UserProfile userProfile = getUserProfile();
        return userProfile != null ? userProfile.getWallet().getCurrenciesMap().get( currencyId ) : null;
    }

    /**
     * Gets the {@link UserProfile}. Checks for the instance, then the storage util, and otherwise loads it from the assets.
     *
     * @return {@link UserProfile}
     */
    public synchronized UserProfile getUserProfile() {
        // Once loaded, the cached profile is returned and storage is not re-read;
        // updateUserProfile keeps the two in step.
        if (this.userProfile != null) {
            return this.userProfile;
        } else {
            // The stored profile takes priority over assets, so the asset defaults are used only
            // when nothing has been saved yet.
            String userProfileJSON = storageUtil.getString( "spilUserProfile", null );
            if ( userProfileJSON != null ) {
                this.userProfile =
                        PlayerDataInitialisation.initUserProfileFromPrefs( this.context, this.gson, userProfileJSON );
            } else {
                this.userProfile = PlayerDataInitialisation.initUserProfileFromAssets( this.context, this.gson );
                // The asset profile is persisted at once, so later calls and restarts load from
                // storage instead of assets; a profile that failed to load is not stored.
                if ( this.userProfile != null ) {
                    storageUtil.putString( "spilUserProfile", this.gson.toJson( this.userProfile ) );
                }
            }
            return this.userProfile;
        }
    }

    /**
     *  Return current {@link com.ixdanix.spilsdk.models.playerdata.wallet.Wallet}.
     *
     * @return  wallet as JSON, or null if there is no user profile
     */
    public String getWallet() {
        UserProfile userProfile = getUserProfile();
        Wallet result;
        if ( userProfile == null ) {
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.WalletNotFound );
            return null;
        } else {
            result = userProfile.getWallet().BuildForJSON();
        }
        return gson.toJson( result );
    }
    
    /**
     *  Processes data received when initializing. Processed information is stored inside the
     *  {@link com.ixdanix.spilsdk.models.playerdata.wallet.Wallet}
     *  and {@link com.ixdanix.spilsdk.models.playerdata.inventory.Inventory}. See
     * {@link com.ixdanix.spilsdk.models.playerdata.UpdatedData} to send out the updated data.
     *
     * @param receivedWallet        Wallet collected from the init event.
     * @param receivedInventory     Inventory collected from the init event.
     */
    public void processPlayerDataInit(Wallet receivedWallet, Inventory receivedInventory) {
        UpdatedData updatedData = new UpdatedData();
        UserProfile userProfile = getUserProfile();

        if (userProfile == null) {
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.LoadFailed );
            return;
        }

        if( receivedWallet != null ) {
            // Wallet was sent
            // Add the wallet to the userProfile
            userProfile = PlayerDataProcessing.walletInit( this.context, userProfile, receivedWallet );

            // Add the currencies to the updatedData
            ArrayList<PlayerCurrency> currencyValues = new ArrayList<PlayerCurrency>();
            // The callback gets the received currencies, not the merged profile, so listeners see
            // only what the server sent.
            for( PlayerCurrency currency : receivedWallet.getCurrenciesMap().values() ) {
                currencyValues.add( currency );
            }
            updatedData.setCurrencies( currencyValues );
        }

        if( receivedInventory != null ) {
            // Inventory was sent
            // Add the inventory to the userProfile
            userProfile = PlayerDataProcessing.inventoryInit( this.context, userProfile, receivedInventory );

            // Add the items to the updatedData
            ArrayList<PlayerItem> itemValues = new ArrayList<PlayerItem>();
            for( PlayerItem item : receivedInventory.getItemsMap().values() ) {
                itemValues.add( item );
            }
            updatedData.setItems( itemValues );
        }
        
        // Persist before firing callbacks so listeners that read the wallet or inventory see the
        // new state.
        updateUserProfile( userProfile );

        // Send out updated profile to the backend.
        if(this.initialValue){
            PlayerDataSending.sendUpdatePlayerDataEvent( context, gson, userProfile, true, true, null, "Initial Value", null, "sdk", null ); 
            this.initialValue = false;
        }

        // Call the callbacks
        if(this.updated){
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataUpdated( "Server Update", updatedData );
            this.updated = false;
        }
        SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataAvailable();  
    }
    
    /**
     *  Processes data received in an update. Processed information is stored inside the
     *  {@link com.ixdanix.spilsdk.models.playerdata.wallet.Wallet}
     *  and {@link com.ixdanix.spilsdk.models.playerdata.inventory.Inventory}. See
     * {@link com.ixdanix.spilsdk.models.playerdata.UpdatedData} to send out the updated data.
     *
     * @param receivedWallet        Wallet collected from the update event.
     * @param receivedInventory     Inventory collected from the update event.
     */
    public void processPlayerDataUpdate(Wallet receivedWallet, Inventory receivedInventory) {
        UpdatedData updatedData = new UpdatedData();
        UserProfile userProfile = getUserProfile();

        if (userProfile == null) {
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.LoadFailed );
            return;
        }

        if( receivedWallet != null ) {
            // Wallet was sent
            // Add the wallet to the userProfile
            userProfile = PlayerDataProcessing.walletUpdate( this.context, userProfile, receivedWallet );

            // Add the currencies to the updatedData
            ArrayList<PlayerCurrency> currencyValues = new ArrayList<PlayerCurrency>();
            for( PlayerCurrency currency : receivedWallet.getCurrenciesMap().values() ) {
                currencyValues.add( currency );
            }
            updatedData.setCurrencies( currencyValues );
        }

        if( receivedInventory != null ) {
            // Inventory was sent
            // Add the inventory to the userProfile
            userProfile = PlayerDataProcessing.inventoryUpdate( this.context, userProfile, receivedInventory );

            // Add the items to the updatedData
            ArrayList<PlayerItem> itemValues = new ArrayList<PlayerItem>();
            for( PlayerItem item : receivedInventory.getItemsMap().values() ) {
                itemValues.add( item );
            }
            updatedData.setItems( itemValues );
        }

        updateUserProfile( userProfile );

        // Call the callbacks
        if(this.updated){
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataUpdated( "Server Update", updatedData );
            this.updated = false;
        }
        SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataAvailable();  
    }

    /**
     *  Sends out an update event to the backend with the current wallet and inventory data.
     */
    public void pullPlayerDataChanges() {
        UserProfile userProfile = getUserProfile();

        if( userProfile == null ) {
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.LoadFailed );
            return;
        }

        PlayerDataSending.sendUpdatePlayerDataEvent( this.context, userProfile );
    }

    /**
     *  Requests the player data from the backend with the current wallet and inventory offsets.
     *  Without internet, the initial values are applied locally instead.
     */
    public void requestPlayerData() {
        PlayerDataEvent playerDataEvent = new PlayerDataEvent();
        playerDataEvent.setRequestPlayerData();
        UserProfile userProfile = null;
        // Any failure while attaching offsets is only printed; the request event is still tracked,
        // just without offsets.
        try {
            userProfile = getUserProfile();
            if(userProfile!=null){
                JSONObject walletOffsetJSON = new JSONObject();
                walletOffsetJSON.put("offset", userProfile.getWallet().getOffset());
                playerDataEvent.addCustomData("wallet", walletOffsetJSON );
                JSONObject inventoryOffsetJSON = new JSONObject();
                inventoryOffsetJSON.put("offset", userProfile.getInventory().getOffset() );
                playerDataEvent.addCustomData("inventory", inventoryOffsetJSON );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }        
        SpilSdk.getInstance(context).trackEvent(playerDataEvent, null);
        // Without internet, the wallet is initialised first and then the inventory; each step runs
        // only once, guarded by its own stored flag.
        if(!SpilSdk.getInstance(this.context).isInternetAvailable()){
            // userProfile may still be null here if loading failed, and it is passed on as is.
            UserProfile initialisedProfile = this.setInventoryInitialValues(setWalletInitialValues(userProfile));
            // The initial-value event is queued only if one of the initialisers actually ran
            // during this call or earlier, and only once.
            if(initialisedProfile != null && initialValue){
                PlayerDataSending.sendUpdatePlayerDataEvent( context, gson, initialisedProfile, true, true, null, "Initial Value", null, "SDK", null ); 
                this.initialValue = false;
            }
        }
    }

    /**
     *  Resets the inventory.
     */
    public void resetInventory() {
        UserProfile userProfile = getUserProfile();
        SpilGameData gameData = SpilGameDataManager.getInstance( this.context ).getGameData();

        if( userProfile == null ) {
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.InventoryNotFound );
            return;
        }

        // A missing game data is reported through the game data callbacks, not the player data
        // ones.
        if( gameData == null ) {
            SpilSdk.getInstance( this.context ).getGameDataCallbacks().gameDataError( ErrorCodes.LoadFailed );
            return;
        }

        UserProfile newUserProfile = PlayerDataOperations.resetInventory( userProfile, gameData );
        // Resets notify listeners with null data, which the Unity path turns into a payload
        // holding only the reason.
        SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataUpdated("Reset", null);
        PlayerDataSending.sendUpdatePlayerDataEvent( this.context, this.gson, newUserProfile, "Reset" );

    }

    /**
     *  Resets the playerData of the current profile
     */
    public void resetPlayerData() {
        UserProfile userProfile = getUserProfile();
        SpilGameData gameData = SpilGameDataManager.getInstance( this.context ).getGameData();

        if( userProfile == null ) {
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.WalletNotFound );
            return;
        }

        if( gameData == null ) {
            SpilSdk.getInstance( this.context ).getGameDataCallbacks().gameDataError( ErrorCodes.LoadFailed );
            return;
        }

        UserProfile newUserProfile = PlayerDataOperations.resetUserProfile( userProfile, gameData );
        SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataUpdated("Reset", null);
        PlayerDataSending.sendUpdatePlayerDataEvent( this.context, this.gson, newUserProfile, "Reset" );
    }

    /**
     *  Resets the wallet.
     */
    public void resetWallet() {
        UserProfile userProfile = getUserProfile();
        SpilGameData gameData = SpilGameDataManager.getInstance( this.context ).getGameData();

        if( userProfile == null ) {
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.WalletNotFound );
            return;
        }

        if( gameData == null ) {
            SpilSdk.getInstance( this.context ).getGameDataCallbacks().gameDataError( ErrorCodes.LoadFailed );
            return;
        }

        UserProfile newUserProfile = PlayerDataOperations.resetWallet( userProfile, gameData );
        SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataUpdated("Reset", null);
        PlayerDataSending.sendUpdatePlayerDataEvent( this.context, this.gson, newUserProfile, "Reset" );
    }
    
    public UserProfile setInventoryInitialValues( UserProfile userProfile ) {
        // The flag is set after the defaults are applied, so the defaults run at most once per
        // install even across restarts.
        if(!this.storageUtil.getBoolean( "inventoryInit", false )) {
            userProfile = PlayerDataInitialisation.inventoryInitialValues( userProfile, this.context );
            this.storageUtil.putBoolean( "inventoryInit", true );
            this.initialValue = true;
        } 
        return userProfile;
    }
    
    public UserProfile setWalletInitialValues( UserProfile userProfile ) {
        if(!this.storageUtil.getBoolean( "walletInit", false )) {
            userProfile = PlayerDataInitialisation.walletInitialValues( userProfile, this.context );
            this.storageUtil.putBoolean( "walletInit", true );
            this.initialValue = true;
        }
        return userProfile;
    }

    /**
     *  Updates the inventory with a bundle id
     *
     * @param bundleId      The bundle id to be added to the inventory.
     * @param reason        The reason why the bundle id is being added.
     */
    public void updateInventoryWithBundle(int bundleId, String reason, String location, String details, String receiptId) {
        LoggingUtil.d("Buying bundle: id: "+bundleId+" reason: "+reason);
        UserProfile userProfile = getUserProfile();
        if( userProfile == null ) {
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.LoadFailed );
            return;
        }

        Bundle bundle = SpilGameDataManager.getInstance( this.context ).getBundle(bundleId);
        // The bundle is looked up before the id is checked, so a non-positive id still triggers a
        // lookup, and both cases report BundleOperation.
        if(bundle == null || bundleId <= 0 || reason == null){
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.BundleOperation );
            return;
        } 
        PlayerDataOperations.updateInventoryWithBundle( this.context, userProfile, bundle, gson, reason, location, details, receiptId);
    }
    
    /**
     *  Updates the inventory with an item id and an amount
     *
     * @param itemId        The id of the item to be added to the inventory.
     * @param amount        The amount of the item to be added to the inventory.
     * @param location      Location where the item should be added
     * @param reason        The reason why the item is being added.
     * @param details       Extra reason details
     * @param receiptId     Optional - Only if the items was paid with real currency
     */
    public void updateInventoryWithItem(int itemId, int amount, String location, String reason, String details, String receiptId, String customExtraData) {
        LoggingUtil.d("Update inventory: id: "+itemId+" amount: "+amount+" reason: "+reason);
        UserProfile userProfile = getUserProfile();
        if( userProfile == null ) {
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.LoadFailed );
            return;
        }
        Item item = SpilGameDataManager.getInstance( this.context ).getItem(itemId);
        // location and reason are required here; details, receiptId and customExtraData may be
        // null.
        if(item == null || itemId <= 0 || location == null || reason == null){
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.ItemOperation );
            return;
        }   
        PlayerDataOperations.updateInventoryWithItem(this.context, userProfile, item, gson, amount, location, reason, details, receiptId, customExtraData);
    }

    /**
     *  Updates the user profile in the storage util
     *
     * @param userProfile {@link com.ixdanix.spilsdk.models.playerdata.UserProfile}
     */
    public void updateUserProfile ( UserProfile userProfile ) {
        // A null profile is ignored, so a failed operation cannot wipe the cached or stored
        // profile.
        if( userProfile != null ) {
            storageUtil.putString("spilUserProfile", gson.toJson(userProfile));
            this.userProfile = userProfile;
        }
    }

    /**
     * Updates the {@link com.ixdanix.spilsdk.models.playerdata.wallet.Wallet} in a {@link com.ixdanix.spilsdk.models.playerdata.UserProfile}.
     *
     * @param currencyId          Currency id to be updated.
     * @param delta             Value of the delta to be updated.
     * @param reason            Reason for currency update.
     */
    public void updateWallet ( int currencyId, int delta, String reason, String location, String details, String receiptId ) {
        LoggingUtil.d("Update wallet: id: "+currencyId+" delta: "+delta+" reason: "+reason);
        // Arguments are checked before the profile is loaded, so an invalid id reports
        // CurrencyOperation even when no profile exists.
        if(currencyId <= 0 || reason == null){
            SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.CurrencyOperation );
            return;
        } else {
            UserProfile userProfile = getUserProfile();
            if( userProfile == null ) {
                SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.WalletNotFound );
                return;
            }
            // getPlayerCurrency reads the profile again; it is the cached instance checked just
            // above.
            PlayerCurrency playerCurrency = getPlayerCurrency( currencyId );
            if( playerCurrency == null ) {
                SpilSdk.getInstance( this.context ).getPlayerDataCallbacks().playerDataError( ErrorCodes.CurrencyNotFound );
                return;
            } else {
                PlayerDataOperations.updateWallet( this.context, userProfile, playerCurrency, this.gson, delta, reason, location, details, receiptId );
            }
        }
    }

}
