/*
 * Holds the player's user id and provider strings next to one Wallet and one Inventory, which the
 * player data functions read, replace through the setters and store as a whole.
 */
package com.ixdanix.spilsdk.models.playerdata;

import com.ixdanix.spilsdk.models.playerdata.inventory.Inventory;
import com.ixdanix.spilsdk.models.playerdata.wallet.Wallet;

/**
 * The player: the game's own user id and its provider, when the game set them, with the wallet and inventory.
 */
public class UserProfile {

    private String userID;
    private String provider;
    /**
     * These start empty rather than null, so a new profile can have currencies and items put
     * straight into their maps.
     */
    private Wallet wallet = new Wallet();
    private Inventory inventory = new Inventory();

    public UserProfile() {
    }

    public Inventory getInventory() {
        return inventory;
    }

    public String getProvider() {
        return provider;
    }

    public String getUserID() {
        return userID;
    }

    public Wallet getWallet() {
        return wallet;
    }

    public void setInventory( Inventory inventory ) {
        this.inventory = inventory;
    }

    public void setProvider( String provider ) {
        this.provider = provider;
    }

    public void setUserID( String userID ) {
        this.userID = userID;
    }

    public void setWallet( Wallet wallet ) {
        this.wallet = wallet;
    }
}
