package com.ixdanix.spilsdk.models.gamedata.bundles;

/**
 * What a bundle holds: an amount of an item or of a currency.
 */
public class BundleItem {

    /**
     * The type holds one of these two strings. It decides whether the id names an item or a
     * currency.
     */
    public static final String ITEM     = "ITEM";
    public static final String CURRENCY = "CURRENCY";

    private int id;
    private String type;
    private int amount;

    public BundleItem() {
    }

    public int getAmount() {
        return amount;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
