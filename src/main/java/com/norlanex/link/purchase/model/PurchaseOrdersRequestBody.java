/*
 * JSON body for POST /purchase/orders, carrying the auth token, a receipt with its signature and a
 * link order id, each sent under its snake_case name.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseOrdersRequestBody {
    @SerializedName("link_auth_token")
    final String linkAuthToken;

    @SerializedName("receipt")
    final String receipt;

    @SerializedName("signature")
    final String signature;

    @SerializedName("link_order_id")
    final String linkOrderId;

    @SerializedName("store_type")
    final String storeType;

    public PurchaseOrdersRequestBody(String linkAuthToken, String receipt, String signature, String linkOrderId) {
        this.linkAuthToken = linkAuthToken;
        this.receipt = receipt;
        this.signature = signature;
        this.linkOrderId = linkOrderId;
        // store_type is always "google_play", because no constructor argument or setter can change
        // it.
        this.storeType = "google_play";
    }
}
