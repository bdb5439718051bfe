/*
 * Supplies the link auth token, answering from local storage when one is saved and otherwise
 * requesting a new one from the link API. obtainLinkAuthToken is the entry point.
 * fetchLinkAuthToken runs only when the stored value is null or has zero length. Its callback
 * saves a non-blank token before reporting it, so the next obtain call is answered from storage
 * without a request.
 */
package com.norlanex.link.auth.account;

import android.app.Activity;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.api.AuthAPIsService;
import com.norlanex.link.auth.api.AuthAPIsServiceFactory;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.Storage;
import com.norlanex.link.common.TextHelper;
import com.norlanex.link.common.request.CommonRequestBody;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LinkAuthTokenFetcher {

    public static void obtainLinkAuthToken(final Activity activity, final AimingLinkAuth.LinkAuthTokenListener listener) {
        Storage storage = new Storage(activity);
        String token = storage.loadLinkAuthToken();
        // A cached token is reported synchronously, inside this call. The fetch path reports
        // later, from the Retrofit callback.
        if (token != null && token.length() > 0) {
            listener.onSuccess(token);
        } else {
            fetchLinkAuthToken(activity, listener);
        }
    }

    private static void fetchLinkAuthToken(final Activity activity, final AimingLinkAuth.LinkAuthTokenListener listener) {

        AuthAPIsService service = AuthAPIsServiceFactory.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl());
        service.getLinkAuthToken(new CommonRequestBody(), new Callback() {

            @Override
            public void success(Object authToken, Response response) {
                handleResponse((LinkAuthToken) authToken, response);
            }

            public void handleResponse(LinkAuthToken authToken, Response response) {
                // A blank token in the response is reported as INVALID_RESPONSE and nothing is
                // stored, so the next obtain call requests again. A storage exception reports DISK
                // and withholds the token.
                if (TextHelper.isBlank(authToken.getToken())) {
                    listener.onFailure(AimingLinkAuth.LinkAuthTokenError.INVALID_RESPONSE, "Invalid link auth token!");
                } else {
                    try {
                        new Storage(activity).saveLinkAuthToken(authToken.getToken());
                    } catch (Exception e) {
                        listener.onFailure(AimingLinkAuth.LinkAuthTokenError.DISK, e.toString());
                        return;
                    }
                    listener.onSuccess(authToken.getToken());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Network errors report NETWORK. Among HTTP statuses only 503 maps to API; others
                // such as 500 or 404, and any other error kind, report UNKNOWN.
                AimingLinkAuth.LinkAuthTokenError linkAuthError = AimingLinkAuth.LinkAuthTokenError.UNKNOWN;
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    linkAuthError = AimingLinkAuth.LinkAuthTokenError.NETWORK;
                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                    int status = error.getResponse().getStatus();
                    if (status == 503) {
                        linkAuthError = AimingLinkAuth.LinkAuthTokenError.API;
                    }
                }
                listener.onFailure(linkAuthError, error.getMessage());
            }

        });
    }

}
