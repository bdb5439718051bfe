/*
 * Declares the Retrofit REST endpoints for auth accounts and provider connections; each method
 * runs asynchronously and hands the parsed response or the error to its Callback. Instances come
 * from AuthAPIsServiceFactory.
 */
package com.norlanex.link.auth.api;

import com.norlanex.link.auth.model.ConnectProviderRequestBody;
import com.norlanex.link.auth.model.ConnectedProviderList;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.common.request.CommonRequestBody;

import java.util.Map;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public interface AuthAPIsService {

    /**
     * Each map entry becomes one query parameter of the lookup request.
     */
    @GET("/auth/connections/lookup")
    public void getAuthConnectionLookup(@QueryMap Map<String, String> options, Callback<LinkAuthToken> callback);

    @POST("/auth/accounts")
    public void getLinkAuthToken(@Body CommonRequestBody body, Callback<LinkAuthToken> callback);

    @GET("/auth/connections/")
    public void getConnectedProvider(@Query("link_auth_token") String linkAuthToken, Callback<ConnectedProviderList> callback);

    @POST("/auth/connections")
    public void postAuthConnections(@Body ConnectProviderRequestBody body, Callback<LinkAuthToken> callback);

    @DELETE("/auth/accounts/delete")
    public void authAccountDelete(@Query("link_auth_token") String linkAuthToken, Callback<JSONObject> callback);


}
