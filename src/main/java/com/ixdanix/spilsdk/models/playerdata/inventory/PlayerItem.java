/*
 * Adds player-side counts to a game item: a value, an amount held and a delta. The copying
 * constructor takes the base item's id, name, type, display name, display description and image
 * url, and starts amount and delta at zero.
 */
package com.ixdanix.spilsdk.models.playerdata.inventory;

import com.ixdanix.spilsdk.models.gamedata.items.Item;

/**
 * Extends an Item with value, amount (how many) and delta (if you have more of it or less )
 */
public class PlayerItem extends Item {

    private int value;
    private int amount;
    private int delta;

    public PlayerItem() {}

    /**
     * Only these six base fields are copied; value is not set, so it keeps its default of 0, and a
     * null baseItem throws at its first getter.
     */
    public PlayerItem(Item baseItem) {
        this.setId(baseItem.getId());
        this.setName(baseItem.getName());
        this.setType(baseItem.getType());
        this.setAmount(0);
        this.setDelta(0);
        this.setDisplayName(baseItem.getDisplayName());
        this.setDisplayDescription(baseItem.getDisplayDescription());
        this.setImageUrl(baseItem.getImageUrl());
    }

    public int getAmount() {
        return amount;
    }
    public int getDelta() {
        return delta;
    }
    public int getValue() {
        return value;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
    public void setDelta(int delta) {
        this.delta = delta;
    }
    public void setValue(int value) {
        this.value = value;
    }
    
}
