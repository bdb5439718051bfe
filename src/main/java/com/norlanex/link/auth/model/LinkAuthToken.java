package com.norlanex.link.auth.model;

import com.google.gson.annotations.SerializedName;

/**
 * Server reply carrying the link auth token of an account.
 */
public class LinkAuthToken {

    /**
     * Null when the reply has no link_auth_token field.
     */
    @SerializedName("link_auth_token")
    private String token;

    public String getToken() {
        return token;
    }
}
