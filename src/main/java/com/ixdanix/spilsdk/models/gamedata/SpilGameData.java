/*
 * Model Gson builds from the game data JSON: the top-level "currencies", "items" and "bundles"
 * arrays map to the three lists by field name.
 */
package com.ixdanix.spilsdk.models.gamedata;

import com.ixdanix.spilsdk.models.gamedata.bundles.Bundle;
import com.ixdanix.spilsdk.models.gamedata.currencies.Currency;
import com.ixdanix.spilsdk.models.gamedata.items.Item;

import java.util.ArrayList;

/**
 * The game data: every currency, item and bundle that the game defines.
 */
public class SpilGameData {

    /**
     * The lists start empty, so JSON that lacks one of these keys yields an empty list, and the id
     * lookups in SpilGameDataManager loop zero times rather than failing.
     */
    private ArrayList<Currency> currencies = new ArrayList<Currency>();
    private ArrayList<Item> items = new ArrayList<Item>();
    private ArrayList<Bundle> bundles = new ArrayList<Bundle>();

    public SpilGameData() {
    }

    public ArrayList<Bundle> getBundles() {
        return bundles;
    }

    public ArrayList<Currency> getCurrencies() {
        return currencies;
    }

    public ArrayList<Item> getItems() {
        return items;
    }
}
