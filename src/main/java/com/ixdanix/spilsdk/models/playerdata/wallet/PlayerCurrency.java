package com.ixdanix.spilsdk.models.playerdata.wallet;

import com.ixdanix.spilsdk.models.gamedata.currencies.Currency;

/**
 * Extends a Currency with the player's balance and the delta (how much it changed) not yet confirmed by the backend.
 */
public class PlayerCurrency extends Currency {

    private int currentBalance;
    /**
     * The sum of the changes made since the backend last answered. walletUpdate sets it back to 0.
     */
    private int delta;

    public PlayerCurrency() {}

    /**
     * Copies only the game data fields. Balance and delta start at 0 until walletInitialValues or
     * the backend sets them.
     */
    public PlayerCurrency(Currency baseCurrency) {
        this.setId(baseCurrency.getId());
        this.setName(baseCurrency.getName());
        this.setType(baseCurrency.getType());
        this.setDisplayName(baseCurrency.getDisplayName());
        this.setDisplayDescription(baseCurrency.getDisplayDescription());
        this.setImageUrl(baseCurrency.getImageUrl());
    }

    public int getCurrentBalance() {
        return currentBalance;
    }
    public int getDelta() {
        return delta;
    }

    public void setCurrentBalance(int currentBalance) {
        this.currentBalance = currentBalance;
    }
    public void setDelta(int delta) {
        this.delta = delta;
    }
}
