package com.ixdanix.spilsdk.models.playerdata.wallet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The player's currencies by id, with the offset: the backend's count of changes that this wallet holds.
 */
public class Wallet {

    private HashMap<Integer, PlayerCurrency> currenciesMap = new HashMap<Integer, PlayerCurrency>();
    /**
     * Filled in the copy that BuildForJSON makes for the game, and in a wallet received from the backend.
     */
    private ArrayList<PlayerCurrency> currencies;
    private int offset;

    public Wallet() {
    }

    /**
     * The wallet as the game receives it: the currencies as a list, with the offset.
     */
    public Wallet BuildForJSON() {
        Wallet wallet = new Wallet();
        // Null so that the copy's JSON holds only the list. By default Gson leaves null fields
        // out.
        wallet.currenciesMap = null;
        // Follows the HashMap's order, not the order of the ids.
        wallet.currencies = new ArrayList<PlayerCurrency>(currenciesMap.values());
        wallet.offset = offset;
        return wallet;
    }

    /**
     * A wallet received from the backend holds its currencies as a list; they are taken into the map on first use.
     */
    public HashMap<Integer, PlayerCurrency> getCurrenciesMap() {
        // This runs only once. Clearing the list after the merge keeps a later call from putting
        // the received currencies back over changes made in the map since.
        if ( currencies != null ) {
            for ( PlayerCurrency currency : currencies ) {
                // If an id appears twice in the list, the last entry wins.
                currenciesMap.put( currency.getId(), currency );
            }
            currencies = null;
        }
        return currenciesMap;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset( int offset ) {
        this.offset = offset;
    }
}
