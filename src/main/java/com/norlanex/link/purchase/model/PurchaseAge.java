/*
 * Gson-mapped reply of the age endpoints, holding the JSON field "child", which stays false when
 * the field is absent.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseAge {

    @SerializedName("child")
    private boolean child;

    public void setChild(boolean child) {
        this.child = child;
    }

    public boolean isChild() {
        return child;
    }
}
