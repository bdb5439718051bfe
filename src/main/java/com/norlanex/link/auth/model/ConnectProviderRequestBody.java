/*
 * Gson serializes this holder into a JSON object whose keys are the snake_case names in the
 * SerializedName annotations. It pairs a link auth token with one provider's access token, token
 * secret and hashed player id.
 */
package com.norlanex.link.auth.model;

import com.google.gson.annotations.SerializedName;

public class ConnectProviderRequestBody {
    @SerializedName("link_auth_token")
    final String linkAuthToken;

    @SerializedName("provider")
    final String provider;

    @SerializedName("provider_access_token")
    final String providerAccessToken;

    @SerializedName("provider_access_token_secret")
    final String providerAccessTokenSecret;

    @SerializedName("provider_hashed_player_id")
    final String providerHashedPlayerId;

    /**
     * This is the only non-final field. Gson always writes it as a JSON boolean, so false is sent,
     * while a null String field is left out under Gson's default settings.
     */
    @SerializedName("force")
    boolean force;

    public ConnectProviderRequestBody(String linkAuthToken, String provider, String providerAccessToken, String providerAccessTokenSecret, String providerHashedPlayerId, boolean force) {
        this.linkAuthToken = linkAuthToken;
        this.provider = provider;
        this.providerAccessToken = providerAccessToken;
        this.providerAccessTokenSecret = providerAccessTokenSecret;
        this.providerHashedPlayerId = providerHashedPlayerId;
        this.force = force;
    }
}
