/*
 * Signs a user in to Google through an account picker and a Plus-enabled GoogleApiClient, then
 * fetches an OAuth token on a background thread and delivers it as a ProviderCredential. login
 * checks the GET_ACCOUNTS permission and opens the picker. The host must forward its activity
 * results to onActivityResult, where request 9002 carries the chosen account and 9001 the outcome
 * of a resolution or consent screen. The connecting and resolving flags let onConnectionFailed act
 * on one failure per connect attempt and ignore failures while a resolution screen is showing.
 */
package com.norlanex.link.auth.provider;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

public class GoogleLoginHandler implements LoginHandler, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private final Activity activity;
    private GoogleApiClient client;
    /**
     * True while a resolution screen started by onConnectionFailed is pending; failures that
     * arrive during that time are ignored.
     */
    private boolean resolving = false;

    /**
     * True from a connect or reconnect until its first handled failure or the 9001 result; a
     * failure that arrives while this is false is ignored.
     */
    private boolean connecting = false;
    /**
     * Static, so it is shared by every instance and holds the caller of the latest login; it stays
     * null until login runs, and handleResult checks for that.
     */
    public static LoginCallback callback;

    public GoogleLoginHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void login(final LoginCallback callback) {
        GoogleLoginHandler.callback = callback;
        // Without GET_ACCOUNTS the picker is not opened here, and the permission request is left
        // to AimingLinkGlobal.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            AimingLinkGlobal.requestGetAccountsPermissionIfNeeded(activity);
        } else {
            launchAccountPicker(activity);
        }
    }

    /**
     * Static, so it needs only an Activity; the chosen account comes back in onActivityResult
     * under request code 9002.
     */
    public static void launchAccountPicker(Activity activity) {
        // Limits the picker to Google accounts and always prompts, even when the device has only
        // one account.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, true, null, null, null, null);
        // 9002: request code of the account picker
        activity.startActivityForResult(intent, 9002);
    }

    /**
     * Builds a fresh client bound to the chosen account on each call, replacing any earlier one;
     * the outcome arrives in onConnected or onConnectionFailed.
     */
    private void connectWithAccount(final String accountName) {
        client = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .setAccountName(accountName)
                .build();
        connecting = true;
        client.connect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9001: request code of the connection resolution
        if (requestCode == 9001) {
            // Both flags are cleared first, so only the retry below, if any, counts as a live
            // connect attempt.
            connecting = false;
            resolving = false;
            if (resultCode == Activity.RESULT_OK) {
                // The user resolved the problem or granted consent, so the same client retries and
                // a failure of the retry is reported again.
                connecting = true;
                client.reconnect();
            } else {
                callback.onError("google", LoginCallback.LoginStatus.CAN_NOT_GET_ACCESS_TOKEN,
                        "requestCode" + requestCode + " has failed with resultCode=" + resultCode);
            }
        } else if (requestCode == 9002) {
            try {
                // If the picker returns no Intent, data is null and getStringExtra throws a
                // NullPointerException, which is caught below and reported as CANCELED; a null
                // account name leads to no connect and no callback.
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    AimingLinkLogger.info("LinkLib_Google", "Account Name = " + accountName);
                    connectWithAccount(accountName);
                }
            } catch (RuntimeException r) {
                callback.onError("google",
                        LoginCallback.LoginStatus.CANCELED, "Account not be selected!");
                AimingLinkLogger.error("LinkLib_Google", "Account not selected", r);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Example: a second failure reported while the 9001 screen is up sees resolving set to
        // true and returns, so the user is prompted only once.
        if (resolving || !connecting) {
            return;
        }
        connecting = false;
        // A resolution is a screen the user can act on, such as sign-in or consent, and its result
        // returns as 9001.
        if (result.hasResolution()) {
            try {
                resolving = true;
                result.startResolutionForResult(activity, 9001);
            } catch (IntentSender.SendIntentException e) {
                // Resolution could not start, so the connect is retried directly and a failure of
                // the retry is reported.
                resolving = false;
                connecting = true;
                client.connect();
            }
        } else {
            // Without a resolution the failure is final; it is reported as NETWORK_ERROR when
            // offline and as CAN_NOT_GET_ACCESS_TOKEN otherwise.
            if (AimingLinkGlobal.isNetworkConnected(activity)) {
               callback.onError("google", LoginCallback.LoginStatus.CAN_NOT_GET_ACCESS_TOKEN, "Cannot resolvable");
            } else {
               callback.onError("google", LoginCallback.LoginStatus.NETWORK_ERROR, "Cannot resolvable");
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The token starts empty and is filled in on the background thread only when fetching
        // succeeds.
        final ProviderCredential credential = new ProviderCredential(Provider.GOOGLE, "");
        if (connectionHint != null) {
            for (String key : connectionHint.keySet()) {
                connectionHint.getString(key);
            }
        }
        // GoogleAuthUtil.getToken blocks, so the profile and token are read in doInBackground, and
        // onPostExecute reports the result on the main thread.
        new AsyncTask<String, Void, LoginCallback.LoginStatus>() {
            @Override
            protected LoginCallback.LoginStatus doInBackground(String... emails) {
                LoginCallback.LoginStatus status = null;
                try {
                    Person person = Plus.PeopleApi.getCurrentPerson(client);
                    credential.userId = person.getId();
                    credential.userName = person.getDisplayName();

                    String accessToken = fetchToken();
                    // A null token means a recoverable auth error; status stays null and
                    // handleResult only logs it while the consent screen is shown.
                    if (accessToken != null) {
                        // Clearing the cached token makes the next getToken fetch a fresh one,
                        // while the credential keeps the value just obtained.
                        GoogleAuthUtil.clearToken(activity, accessToken);
                        credential.token = accessToken;
                        status = LoginCallback.LoginStatus.SUCCESS;
                    }
                } catch (Exception e) {
                    // Any failure ends here; for example, a null Person makes getId throw. The
                    // status is then chosen by connectivity.
                    status = AimingLinkGlobal.isNetworkConnected(activity)
                            ? LoginCallback.LoginStatus.CAN_NOT_GET_ACCESS_TOKEN
                            : LoginCallback.LoginStatus.NETWORK_ERROR;
                }
                return status;
            }

            @Override
            protected void onPostExecute(LoginCallback.LoginStatus loginStatus) {
                handleResult(loginStatus);
            }

            // doInBackground yields only SUCCESS, NETWORK_ERROR, CAN_NOT_GET_ACCESS_TOKEN or null,
            // so the default branch covers CAN_NOT_GET_ACCESS_TOKEN.
            protected void handleResult(LoginCallback.LoginStatus loginStatus) {
                if (callback != null && loginStatus != null) {
                    switch (loginStatus) {
                        case SUCCESS:
                            callback.onSuccess(credential);
                            break;
                        case NETWORK_ERROR:
                            callback.onError("google",
                                    LoginCallback.LoginStatus.NETWORK_ERROR, "Network error");
                            break;
                        default:
                            callback.onError("google",
                                    LoginCallback.LoginStatus.CAN_NOT_GET_ACCESS_TOKEN, "Cannot get access token");
                            break;
                    }
                } else {
                    AimingLinkLogger.error("LinkLib_Google",
                            "Got provider user: Error = " + loginStatus);
                }
            }

            // Returns null only when consent is needed; any other exception propagates to the
            // catch in doInBackground.
            protected String fetchToken() throws Exception {
                String token = null;
                try {
                    token = GoogleAuthUtil.getToken(
                            activity,
                            Plus.AccountApi.getAccountName(client),
                            "oauth2:https://www.googleapis.com/auth/plus.me");
                } catch (UserRecoverableAuthException e) {
                    AimingLinkLogger.error("LinkLib_Google", "Exception when get google auth token: UserRecoverableAuthException", e);
                    // Shows the consent screen; its result (9001) reconnects, which triggers
                    // onConnected again and retries the whole fetch.
                    activity.startActivityForResult(e.getIntent(), 9001);
                }
                return token;
            }
        }.execute();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects the same client after a suspension and leaves both flags unchanged.
        client.connect();
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the SDK's error
     * dialog if the user can fix the problem, or only logs, and returns false.
     */
    public static boolean isPlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        9003).show();
            } else {
                AimingLinkLogger.info("LinkLib_Google", "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
