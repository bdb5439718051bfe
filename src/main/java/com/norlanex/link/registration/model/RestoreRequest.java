package com.norlanex.link.registration.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson body of a restore call; each field is sent under its SerializedName key.
 */
public class RestoreRequest {

    /**
     * The account is found by email and passcode; the token is the one stored on this device.
     */
    @SerializedName("link_auth_token")
    final String linkAuthToken;

    @SerializedName("email")
    final String email;

    @SerializedName("passcode")
    final String passcode;

    /**
     * Argument order is token, email, passcode.
     */
    public RestoreRequest(String linkAuthToken, String email, String passcode) {
        this.linkAuthToken = linkAuthToken;
        this.email = email;
        this.passcode = passcode;
    }
}
