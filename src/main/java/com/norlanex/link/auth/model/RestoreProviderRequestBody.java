/*
 * Gson turns this holder into a JSON body for a provider call. Unlike the connect body, it carries
 * no link auth token and no force flag; its keys come from the SerializedName annotations.
 */
package com.norlanex.link.auth.model;

import com.google.gson.annotations.SerializedName;

public class RestoreProviderRequestBody {
    @SerializedName("provider")
    final String provider;

    @SerializedName("provider_access_token")
    final String providerAccessToken;

    @SerializedName("provider_access_token_secret")
    final String providerAccessTokenSecret;

    @SerializedName("provider_hashed_player_id")
    final String providerHashedPlayerId;

    /**
     * Under Gson's default settings, any null argument is left out of the JSON instead of being
     * sent as null.
     */
    public RestoreProviderRequestBody(String provider, String providerAccessToken, String providerAccessTokenSecret, String providerHashedPlayerId) {
        this.provider = provider;
        this.providerAccessToken = providerAccessToken;
        this.providerAccessTokenSecret = providerAccessTokenSecret;
        this.providerHashedPlayerId = providerHashedPlayerId;
    }
}
