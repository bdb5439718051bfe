/*
 * Holds the auth token that Gson writes as the delete call's JSON body, under the key
 * link_auth_token.
 */
package com.norlanex.link.registration.model;

import com.google.gson.annotations.SerializedName;

public class DeregisterRequest {

    @SerializedName("link_auth_token")
    final String linkAuthToken;

    public DeregisterRequest(String linkAuthToken) {
        this.linkAuthToken = linkAuthToken;
    }
}
