/*
 * Plain data holder for one game-data item: an int id and type, and the name, display name,
 * display description and image URL as strings, each read and written through its own getter and
 * setter.
 */
package com.ixdanix.spilsdk.models.gamedata.items;

/**
 * An item of the game data, as the game defines it.
 */
public class Item {

    /**
     * Key under which the inventory's items map stores the PlayerItem made from this item, and by
     * which SpilGameDataManager.getItem finds it.
     */
    private int id;
    private String name;
    private int type;
    private String displayName;
    private String displayDescription;
    private String imageUrl;

    public Item() {
    }

    public String getDisplayDescription() {
        return displayDescription;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setDisplayDescription( String displayDescription ) {
        this.displayDescription = displayDescription;
    }

    public void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public void setImageUrl( String imageUrl ) {
        this.imageUrl = imageUrl;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public void setType( int type ) {
        this.type = type;
    }
}
