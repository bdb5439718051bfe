/*
 * Body of the regenerate call: just the auth token, which Gson serializes under link_auth_token.
 */
package com.norlanex.link.registration.model;

import com.google.gson.annotations.SerializedName;

public class RegenerateRequest {

    @SerializedName("link_auth_token")
    final String linkAuthToken;

    public RegenerateRequest(String linkAuthToken) {
        this.linkAuthToken = linkAuthToken;
    }

}
