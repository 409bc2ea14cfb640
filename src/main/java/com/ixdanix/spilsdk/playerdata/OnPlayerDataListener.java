package com.ixdanix.spilsdk.playerdata;

import com.ixdanix.spilsdk.models.playerdata.UpdatedData;
import com.ixdanix.spilsdk.utils.error.ErrorCodes;

/**
 * Listener for player events happening.
 */
public interface OnPlayerDataListener {


    /**
     *  Called when a {@link com.ixdanix.spilsdk.models.playerdata.inventory.PlayerItem} or
     *  {@link com.ixdanix.spilsdk.models.playerdata.wallet.PlayerCurrency} is updated and
     *  returns the updated data.
     *
     * @param reason        String containing the reason for the data update.
     * @param updatedData   Data that received info. Contains the items or currencies updated.
     */
    void PlayerDataUpdated(String reason, UpdatedData updatedData);

    /**
     *  Called when loading the playerdata happened successfully
     */
    void PlayerDataAvailable();

    /**
     *  Called when a error occured when trying to obtain the player data.
     */
    void PlayerDataError(ErrorCodes errorCode);

}
