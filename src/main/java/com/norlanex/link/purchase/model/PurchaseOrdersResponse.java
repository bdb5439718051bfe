package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to POST /purchase/orders, returning the game_info given when the order id was made.
 */
public class PurchaseOrdersResponse {

    /**
     * Null when game_info is absent; otherwise the string as the server sent it.
     */
    @SerializedName("game_info")
    private String gameInfo;

    public String getGameInfo() {
        return gameInfo;
    }
}
