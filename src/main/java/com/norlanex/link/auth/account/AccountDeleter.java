/*
 * Deletes the current link account on the server and then erases the stored link auth token,
 * reporting the result to a DeleteAccountListener. The static entry point checks its preconditions
 * before any request and throws without calling the listener. The Retrofit callback sends both a
 * successful response and an HTTP 404 through clearLocalToken, so an account the server no longer
 * has still ends in a local reset and onSuccess.
 */
package com.norlanex.link.auth.account;

import android.app.Activity;
import android.text.TextUtils;

import com.norlanex.link.AimingLink;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.api.AuthAPIsService;
import com.norlanex.link.auth.api.AuthAPIsServiceFactory;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.Storage;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountDeleter {

    public static void deleteAccount(final Activity activity, final AimingLinkAuth.DeleteAccountListener listener)
            throws IllegalStateException {

        // The token checked here is the one sent in the delete request below. This check runs
        // before the debug-mode check.
        if (TextUtils.isEmpty(AimingLinkAuth.getLinkAuthToken(activity))) {
            throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }

        if (!AimingLink.isDebugEnable()) {
            throw new IllegalStateException("This API is supported only in Debug mode.");
        }

        AuthAPIsService service = AuthAPIsServiceFactory.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl());
        service.authAccountDelete(AimingLinkAuth.getLinkAuthToken(activity), new Callback() {


            @Override
            public void success(Object authToken, Response response) {
                handleSuccess((JSONObject) authToken, response);
            }

            public void handleSuccess(JSONObject authToken, Response response) {
                clearLocalToken();
            }

            @Override
            public void failure(RetrofitError error) {
                AimingLinkAuth.DeleteAccountError deleteAccountError = AimingLinkAuth.DeleteAccountError.UNKNOWN;

                // Only network errors map to NETWORK. Any HTTP status other than 404, and every
                // other error kind, reports UNKNOWN.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    deleteAccountError = AimingLinkAuth.DeleteAccountError.NETWORK;
                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                    int status = error.getResponse().getStatus();
                    if (status == 404) {
                        clearLocalToken();
                        return;
                    }
                }

                listener.onFailure(deleteAccountError, error.getMessage());
            }

            // Saving null overwrites the stored token. If the write throws, the listener gets DISK
            // instead of onSuccess, so only one of the two is called here.
            private void clearLocalToken() {

                try {
                    new Storage(activity).saveLinkAuthToken(null);
                } catch (Exception e) {
                    listener.onFailure(AimingLinkAuth.DeleteAccountError.DISK, e.toString());
                    return;
                }

                listener.onSuccess();
            }

        });

    }
}
