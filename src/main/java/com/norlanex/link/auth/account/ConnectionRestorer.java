/*
 * Restores a link auth token through an external provider login. The provider logs the user in,
 * its credential is sent to a connection-lookup endpoint, and the returned token is saved locally
 * and handed to a RestoreListener. startRestore drives the flow. lookupConnection runs only from
 * the login success callback, because it reads the providerCredentials field that the callback
 * sets. Failures at each stage become RestoreError values, and toMessage turns those into
 * localized strings.
 */
package com.norlanex.link.auth.account;

import android.app.Activity;

import com.norlanex.link.R;
import com.norlanex.link.auth.ProviderRegistry;
import com.norlanex.link.auth.api.AuthAPIsService;
import com.norlanex.link.auth.api.AuthAPIsServiceFactory;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.auth.provider.LoginCallback;
import com.norlanex.link.auth.provider.LoginCallback.LoginStatus;
import com.norlanex.link.auth.provider.Provider;
import com.norlanex.link.auth.provider.ProviderCredential;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.Storage;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConnectionRestorer {

    public interface RestoreListener {
        void onSuccess(String linkToken);
        void onFailure(RestoreError reason, String message);
    }

    /**
     * Outcomes a restore can fail with. In toMessage, LOGIN, DISK and UNKNOWN_5 use the numbered
     * unknown-error texts, and the default branch reuses UNKNOWN_5's text.
     */
    public enum RestoreError {
        NETWORK,
        LOGIN_CANCELED,
        LOGIN,
        LINK_USER_NOT_FOUND,
        DISK,
        NO_GET_ACCOUNTS_PERMISSION_1,
        NO_GET_ACCOUNTS_PERMISSION_2,
        UNKNOWN_5;

        public String toMessage(Activity activity) {
            String result;
            switch (this) {
                case NETWORK:
                    result = activity.getString(R.string.linklib_restore_error_network);
                    break;
                case LOGIN_CANCELED:
                    result = activity.getString(R.string.linklib_restore_error_cancel);
                    break;
                case LOGIN:
                    result = activity.getString(R.string.linklib_restore_error_unknown_006);
                    break;
                case LINK_USER_NOT_FOUND:
                    result = activity.getString(R.string.linklib_restore_error_link_user_not_found);
                    break;
                case DISK:
                    result = activity.getString(R.string.linklib_restore_error_unknown_004);
                    break;
                case NO_GET_ACCOUNTS_PERMISSION_1:
                    result = activity.getString(R.string.linklib_error_no_get_accounts_permission_1);
                    break;
                case NO_GET_ACCOUNTS_PERMISSION_2:
                    result = activity.getString(R.string.linklib_error_no_get_accounts_permission_2);
                    break;
                case UNKNOWN_5:
                    result = activity.getString(R.string.linklib_restore_error_unknown_005);
                    break;
                default:
                    result = activity.getString(R.string.linklib_restore_error_unknown_005);
                    break;
            }
            return result;
        }
    }

    private final Activity activity;
    private final Provider provider;
    private final RestoreListener listener;
    /**
     * Set by the login success callback and read by lookupConnection. It stays null until a login
     * succeeds.
     */
    private ProviderCredential providerCredentials;

    /**
     * Nothing is checked here, unlike ProviderConnector's constructor. No stored link auth token
     * is required, since a successful restore is what saves one.
     */
    public ConnectionRestorer(Activity activity, Provider provider, RestoreListener listener) {
        this.activity = activity;
        this.provider = provider;
        this.listener = listener;
    }

    /**
     * Every outcome reaches the listener once. Login failures pass the provider's description as
     * message, and any unlisted login status maps to NETWORK.
     */
    public void startRestore() {
        ProviderRegistry.getProvider(activity, provider).login(new LoginCallback() {
            @Override
            public void onSuccess(ProviderCredential credential) {
                providerCredentials = credential;
                lookupConnection();
            }

            @Override
            public void onError(String error, LoginStatus status, String description) {
                switch (status) {
                    case CANCELED:
                        listener.onFailure(RestoreError.LOGIN_CANCELED, description);
                        break;
                    case CAN_NOT_GET_ACCESS_TOKEN:
                        listener.onFailure(RestoreError.LOGIN, description);
                        break;
                    case NO_GET_ACCOUNTS_PERMISSION_1:
                        listener.onFailure(RestoreError.NO_GET_ACCOUNTS_PERMISSION_1, description);
                        break;
                    case NO_GET_ACCOUNTS_PERMISSION_2:
                        listener.onFailure(RestoreError.NO_GET_ACCOUNTS_PERMISSION_2, description);
                        break;
                    default:
                        listener.onFailure(RestoreError.NETWORK, description);
                        break;
                }
            }
        });
    }

    private void lookupConnection() {
        AuthAPIsService service = AuthAPIsServiceFactory.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl());
        // The lookup sends three query parameters: the provider's name, plus the token and secret
        // from the login credential.
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("provider", provider.getName());
        queryMap.put("provider_access_token", providerCredentials.token);
        queryMap.put("provider_access_token_secret", providerCredentials.secret);

        service.getAuthConnectionLookup(queryMap, new Callback() {
            @Override
            public void success(Object authToken, Response response) {
                handleResponse((LinkAuthToken) authToken, response);
            }

            // The token is stored before onSuccess, so anything reading storage after success sees
            // the new token. A storage exception reports DISK with the exception text and skips
            // onSuccess.
            public void handleResponse(LinkAuthToken authToken, Response response) {
                try {
                    new Storage(activity).saveLinkAuthToken(authToken.getToken());
                } catch (Exception e) {
                    listener.onFailure(RestoreError.DISK, e.toString());
                    return;
                }

                listener.onSuccess(authToken.getToken());
            }

            @Override
            public void failure(RetrofitError error) {
                // Among HTTP errors only 404 is singled out, as LINK_USER_NOT_FOUND. For example,
                // a 500 or a conversion error falls through to UNKNOWN_5. Retrofit's message is
                // passed on as the listener message.
                RestoreError restoreError = RestoreError.UNKNOWN_5;
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    restoreError = RestoreError.NETWORK;
                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                    int status = error.getResponse().getStatus();
                    if (status == 404) {
                        restoreError = RestoreError.LINK_USER_NOT_FOUND;
                    }
                }
                listener.onFailure(restoreError, error.getMessage());
            }

        });
    }
}
