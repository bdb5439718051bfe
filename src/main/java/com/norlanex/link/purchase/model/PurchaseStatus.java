package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

/**
 * Server switch for purchases; enabled is false when the field is absent from the JSON.
 */
public class PurchaseStatus {

    /**
     * Primitive boolean, so a JSON null for enabled also leaves it false.
     */
    @SerializedName("enabled")
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
