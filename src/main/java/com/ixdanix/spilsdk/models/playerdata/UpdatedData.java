package com.ixdanix.spilsdk.models.playerdata;

import com.ixdanix.spilsdk.models.playerdata.inventory.PlayerItem;
import com.ixdanix.spilsdk.models.playerdata.wallet.PlayerCurrency;

import java.util.ArrayList;

/**
 * The currencies and items that an update changed. Both lists start empty, so an update of only one of them still
 * gives the other as an empty list.
 */
public class UpdatedData {

    /**
     * PlayerDataOperations fills these lists with the profile's own objects rather than copies, so
     * the callbacks see the values as they are after the change.
     */
    private ArrayList<PlayerCurrency> currencies = new ArrayList<PlayerCurrency>();
    private ArrayList<PlayerItem> items = new ArrayList<PlayerItem>();

    public UpdatedData() {
    }

    public ArrayList<PlayerCurrency> getCurrencies() {
        return currencies;
    }

    public ArrayList<PlayerItem> getItems() {
        return items;
    }

    /**
     * Replaces the list. A null passed in stays null.
     */
    public void setCurrencies( ArrayList<PlayerCurrency> currencies ) {
        this.currencies = currencies;
    }

    public void setItems( ArrayList<PlayerItem> items ) {
        this.items = items;
    }
}
