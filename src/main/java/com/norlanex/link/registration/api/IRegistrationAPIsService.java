/*
 * Declares the registration HTTP endpoints as a Retrofit interface: one GET that passes the auth
 * token as a query parameter, and four POSTs that send a request object as the JSON body. Each
 * method returns void and hands its result to the given Callback, so every call is asynchronous.
 */
package com.norlanex.link.registration.api;

import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.registration.model.DeregisterRequest;
import com.norlanex.link.registration.model.RegenerateRequest;
import com.norlanex.link.registration.model.RegisterRequest;
import com.norlanex.link.registration.model.RegistrationResponse;
import com.norlanex.link.registration.model.RestoreRequest;
import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface IRegistrationAPIsService {

    @GET("/auth/registration")
    void getRegistration(@Query("link_auth_token") String linkAuthToken,
                         Callback<RegistrationResponse> callback);

    @POST("/auth/registration")
    void postRegistration(@Body RegisterRequest request,
                          Callback<RegistrationResponse> callback);

    /**
     * Unlike the other calls, a successful restore yields a new auth token rather than a
     * registration.
     */
    @POST("/auth/registration/restore")
    void postRestore(@Body RestoreRequest request,
                     Callback<LinkAuthToken> callback);

    @POST("/auth/registration/regenerate")
    void postRegenerate(@Body RegenerateRequest request,
                        Callback<RegistrationResponse> callback);

    /**
     * The reply is kept as a raw JSON object; it is not mapped to a model.
     */
    @POST("/auth/registration/delete")
    void postDelete(@Body DeregisterRequest request,
                    Callback<JsonObject> callback);

}
