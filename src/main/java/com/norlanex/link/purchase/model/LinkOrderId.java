package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to POST /purchase/orders/identifier; the id is sent to Google Play as developer payload.
 */
public class LinkOrderId {

    /**
     * Null when the reply has no link_order_id field.
     */
    @SerializedName("link_order_id")
    private String id;

    public String getId() {
        return id;
    }
}
