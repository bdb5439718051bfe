/*
 * JSON body for POST /purchase/ages: the auth token with a birth year and month, serialized under
 * the names link_auth_token, year and month.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseAgesRequestBody {
    @SerializedName("link_auth_token")
    final String linkAuthToken;
    @SerializedName("year")
    final int year;
    @SerializedName("month")
    final int month;

    public PurchaseAgesRequestBody(String linkAuthToken, int year, int month) {
        this.linkAuthToken = linkAuthToken;
        this.year = year;
        this.month = month;
    }
}
