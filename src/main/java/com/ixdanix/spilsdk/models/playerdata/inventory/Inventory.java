package com.ixdanix.spilsdk.models.playerdata.inventory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The player's items by id, with the offset: the backend's count of changes that this inventory holds.
 */
public class Inventory {

    private HashMap<Integer, PlayerItem> itemsMap = new HashMap<Integer, PlayerItem>();
    /**
     * Filled in the copy that BuildForJSON makes for the game, and in an inventory received from the backend.
     */
    private ArrayList<PlayerItem> items;
    private int offset;

    public Inventory() {
    }

    /**
     * The inventory as the game receives it: the items as a list, with the offset.
     */
    public Inventory BuildForJSON() {
        Inventory inventory = new Inventory();
        // Null so that the copy's JSON holds only the list. By default Gson leaves null fields
        // out.
        inventory.itemsMap = null;
        // Follows the HashMap's order, not the order of the ids.
        inventory.items = new ArrayList<PlayerItem>(itemsMap.values());
        inventory.offset = offset;
        return inventory;
    }

    /**
     * An inventory received from the backend holds its items as a list; they are taken into the map on first use.
     */
    public HashMap<Integer, PlayerItem> getItemsMap() {
        // This runs only once. Clearing the list after the merge keeps a later call from putting
        // the received items back over changes made in the map since.
        if ( items != null ) {
            for ( PlayerItem item : items ) {
                // If an id appears twice in the list, the last entry wins.
                itemsMap.put( item.getId(), item );
            }
            items = null;
        }
        return itemsMap;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset( int offset ) {
        this.offset = offset;
    }
}
