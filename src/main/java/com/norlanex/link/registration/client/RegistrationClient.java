/*
 * Wraps the registration service so that callers pass plain strings. Each method packs its
 * arguments into the matching request model and forwards it with the caller's callback. It returns
 * at once, and the reply arrives later through that callback. Only fetch checks its input; the
 * other methods pass null or empty values through unchanged.
 */
package com.norlanex.link.registration.client;

import android.text.TextUtils;

import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.registration.api.IRegistrationAPIsService;
import com.norlanex.link.registration.model.DeregisterRequest;
import com.norlanex.link.registration.model.RegenerateRequest;
import com.norlanex.link.registration.model.RegisterRequest;
import com.norlanex.link.registration.model.RegistrationResponse;
import com.norlanex.link.registration.model.RestoreRequest;
import com.google.gson.JsonObject;

import retrofit.Callback;

public class RegistrationClient {

    protected IRegistrationAPIsService service;

    /**
     * The service is used as given; a null one fails on the first request, not here.
     */
    public RegistrationClient(IRegistrationAPIsService service) {
        this.service = service;
    }

    /**
     * RegistrationのGetを行う.
     *
     * @param linkAuthToken [required]
     * @param callback      [required]
     */
    public void fetch(String linkAuthToken, Callback<RegistrationResponse> callback) {
        AimingLinkLogger.info("tag", "fetch");
        // TextUtils.isEmpty treats null and an empty string alike, so either one throws before any
        // request is sent.
        if (TextUtils.isEmpty(linkAuthToken)) {
            throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }

        // The token goes into the URL query here, while every other call puts it in the JSON body.
        service.getRegistration(linkAuthToken, callback);
    }

    /**
     * 登録リクエストを送る.
     *
     * @param linkAuthToken [required]
     * @param email         [required]
     * @param callback      [required]
     */
    public void register(String linkAuthToken, String email, Callback<RegistrationResponse> callback) {
        RegisterRequest request = new RegisterRequest(linkAuthToken, email);
        service.postRegistration(request, callback);
    }

    /**
     * 復元リクエストを送る.
     *
     * @param linkAuthToken [required]
     * @param email         [required]
     * @param passcode      [required]
     * @param callback      [required]
     */
    public void restore(String linkAuthToken, String email, String passcode, Callback<LinkAuthToken> callback) {
        // The passcode travels with the email and token, and a successful reply carries a
        // LinkAuthToken instead of a RegistrationResponse.
        RestoreRequest request = new RestoreRequest(linkAuthToken, email, passcode);
        service.postRestore(request, callback);
    }

    /**
     * 再発行リクエストを送る.
     *
     * @param linkAuthToken [required]
     * @param callback      [required]
     */
    public void regenerate(String linkAuthToken, Callback<RegistrationResponse> callback) {
        RegenerateRequest request = new RegenerateRequest(linkAuthToken);
        service.postRegenerate(request, callback);
    }

    /**
     * 削除リクエストを送る.
     *
     * @param linkAuthToken [required]
     * @param callback      [required]
     */
    public void delete(String linkAuthToken, Callback<JsonObject> callback) {
        // Only the token is sent for deletion; no email is needed.
        DeregisterRequest request = new DeregisterRequest(linkAuthToken);
        service.postDelete(request, callback);
    }

}
