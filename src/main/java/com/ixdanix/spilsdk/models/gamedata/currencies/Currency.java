/*
 * A currency model with a getter and a setter for each of its six fields. Gson fills it from the
 * game data's "currencies" array, and SpilGameDataManager.getCurrency finds one by id.
 */
package com.ixdanix.spilsdk.models.gamedata.currencies;

/**
 * A currency of the game data, as the game defines it.
 */
public class Currency {

    /**
     * getCurrency compares this id. Uniqueness is not checked, and the first match in the list
     * wins.
     */
    private int id;
    private String name;
    /**
     * The type is an int here, while BundleItem keeps its type as a string.
     */
    private int type;
    private String displayName;
    private String displayDescription;
    private String imageUrl;

    public Currency() {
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

    /**
     * Setters change the instance cached in SpilGameDataManager's model, so an edit shows in later
     * lookups until processGameData drops that model.
     */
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
