/*
 * Runs a Twitter login through the Fabric Twitter SDK and passes the session's token and secret to
 * a LoginCallback as a ProviderCredential. The constructor reads the consumer key and secret from
 * manifest meta-data and initializes Fabric with them. login then starts authorization with a new
 * TwitterAuthClient. The host must forward its activity results to onActivityResult, which reaches
 * that client only after login has created it. Failures become CANCELED, CAN_NOT_GET_ACCESS_TOKEN
 * or NETWORK_ERROR, based on connectivity and the error message.
 */
package com.norlanex.link.auth.provider;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

public class TwitterLoginHandler implements LoginHandler {

    private final Activity activity;
    private final String tag = "LinkLib_Twitter";
    private TwitterAuthClient authClient;

    public TwitterLoginHandler(Activity activity) {
        this.activity = activity;
        try {
            // Reads the Twitter key and secret from the app manifest meta-data under the
            // com.norlanex.link names.
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the manifest has no meta-data, bundle is null and the next line throws, which the
            // catch below only logs.
            Bundle bundle = ai.metaData;
            String key = bundle.getString("com.norlanex.link.TwitterKey");
            String secret = bundle.getString("com.norlanex.link.TwitterSecret");
            TwitterAuthConfig authConfig =
                    new TwitterAuthConfig(key, secret);
            Fabric.with(this.activity, new TwitterCore(authConfig));
        } catch (Exception e) {
            // Any setup failure is logged as a stack trace only; the handler is still constructed.
            AimingLinkLogger.error(tag, Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public void login(final LoginCallback callback) {
        // A new client is created on every call and kept in the field, so onActivityResult can
        // route results to the flow in progress.
        authClient = new TwitterAuthClient();
        authClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                final TwitterSession session = result.data;
                AimingLinkLogger.info(tag, "AuthToken received");
                String username = session.getUserName();
                AimingLinkLogger.info(tag, "UserName = " + username);
                long userID = session.getUserId();
                AimingLinkLogger.info(tag, "UserID = " + userID);
                // The credential carries the OAuth token and secret; the user name and id are only
                // logged and are not stored in it.
                callback.onSuccess(new ProviderCredential(Provider.TWITTER, session.getAuthToken().token)
                        .withSecret(session.getAuthToken().secret));
            }

            @Override
            public void failure(TwitterException e) {
                String authTokenError = e.getMessage();
                AimingLinkLogger.error(tag, "AuthToken = " + authTokenError, e);
                // Example: online, a message containing "request was canceled" gives CANCELED and
                // any other message gives CAN_NOT_GET_ACCESS_TOKEN; offline always gives
                // NETWORK_ERROR, whatever the message.
                if (AimingLinkGlobal.isNetworkConnected(activity)) {
                    if (authTokenError.contains("request was canceled")) {
                        callback.onError("twitter", LoginCallback.LoginStatus.CANCELED, e.getMessage());
                    } else {
                        callback.onError("twitter", LoginCallback.LoginStatus.CAN_NOT_GET_ACCESS_TOKEN, e.getMessage());
                    }
                } else {
                    callback.onError("twitter", LoginCallback.LoginStatus.NETWORK_ERROR, e.getMessage());
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before the first login authClient is null, and the result is dropped.
        if (this.authClient != null) {
            this.authClient.onActivityResult(requestCode, resultCode, data);
        }
    }
}
