package com.ixdanix.spilsdk.models.playerdata.wallet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The player's currencies by id, with the offset: the backend's count of changes that this wallet holds.
 */
public class Wallet {

    private HashMap<Integer, PlayerCurrency> currenciesMap = new HashMap<Integer, PlayerCurrency>();
    /**
     * Only filled in the copy that BuildForJSON makes for the game.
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
        wallet.currenciesMap = null;
        wallet.currencies = new ArrayList<PlayerCurrency>(currenciesMap.values());
        wallet.offset = offset;
        return wallet;
    }

    public HashMap<Integer, PlayerCurrency> getCurrenciesMap() {
        return currenciesMap;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset( int offset ) {
        this.offset = offset;
    }
}
