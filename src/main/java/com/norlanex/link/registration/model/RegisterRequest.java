/*
 * Body of the register call; Gson writes the token and email under the keys link_auth_token and
 * email, and neither can change once built.
 */
package com.norlanex.link.registration.model;

import com.google.gson.annotations.SerializedName;

public class RegisterRequest {

    @SerializedName("link_auth_token")
    final String linkAuthToken;

    @SerializedName("email")
    final String email;

    public RegisterRequest(String linkAuthToken, String email) {
        this.linkAuthToken = linkAuthToken;
        this.email = email;
    }
}
