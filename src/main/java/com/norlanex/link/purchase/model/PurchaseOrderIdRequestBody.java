/*
 * JSON body for POST /purchase/orders/identifier, pairing the auth token with a game_info string;
 * the reply is parsed as a LinkOrderId.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseOrderIdRequestBody {

    @SerializedName("link_auth_token")
    final String linkAuthToken;
    @SerializedName("game_info")
    final String gameInfo;

    public PurchaseOrderIdRequestBody(String linkAuthToken, String gameInfo) {
        this.linkAuthToken = linkAuthToken;
        this.gameInfo = gameInfo;
    }

}
