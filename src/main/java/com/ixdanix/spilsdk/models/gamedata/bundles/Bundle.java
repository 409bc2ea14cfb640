package com.ixdanix.spilsdk.models.gamedata.bundles;

import java.util.ArrayList;

/**
 * A bundle of the game data: items and currencies that are bought together.
 */
public class Bundle {

    private int id;
    private String name;
    private String imageUrl;
    /**
     * The list starts empty, so a bundle without items loops over nothing.
     */
    private ArrayList<BundleItem> items = new ArrayList<BundleItem>();

    public Bundle() {
    }

    /**
     * Bundles are looked up by comparing this id with ==.
     */
    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ArrayList<BundleItem> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }
}
