/*
 * Connects an external provider account to the current link account in two steps. startLogin runs
 * the provider login; on success it keeps the credential and calls connectProvider(false), which
 * posts the credential with the stored link auth token to the connections endpoint. Failures hand
 * this connector back with the error. Because connectProvider is public, a caller can retry on the
 * same instance with overwrite set to true, reusing the saved credential. ConnectError.toMessage
 * turns each outcome into a localized string.
 */
package com.norlanex.link.auth.account;

import android.app.Activity;
import android.text.TextUtils;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.ProviderRegistry;
import com.norlanex.link.auth.api.AuthAPIsService;
import com.norlanex.link.auth.api.AuthAPIsServiceFactory;
import com.norlanex.link.auth.model.ConnectProviderRequestBody;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.auth.provider.LoginCallback;
import com.norlanex.link.auth.provider.LoginCallback.LoginStatus;
import com.norlanex.link.auth.provider.Provider;
import com.norlanex.link.auth.provider.ProviderCredential;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.request.ErrorResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProviderConnector {

    public interface ConnectListener {
        void onSuccess(ProviderCredential credential);
        void onFailure(ProviderConnector connector, ConnectError error);
    }

    /**
     * Besides failures, NOERROR maps to the success text, and DUPLICATED_RETRY_OK maps to the
     * force-confirm message rather than an error text. The default branch reuses UNKNOWN_2's text.
     */
    public enum ConnectError {
        NOERROR,
        NETWORK,
        LOGIN,
        LOGIN_CANCELED,
        DUPLICATED_CAN_NOT_RETRY,
        DUPLICATED_RETRY_OK,
        NO_GET_ACCOUNTS_PERMISSION_1,
        NO_GET_ACCOUNTS_PERMISSION_2,
        UNKNOWN_2,
        UNKNOWN_3;

        public String toMessage(Activity activity) {
            String result;
            switch (this) {
                case NOERROR:
                    result = activity.getString(R.string.linklib_connect_success);
                    break;
                case NETWORK:
                    result = activity.getString(R.string.linklib_connect_error_network);
                    break;
                case LOGIN:
                    result = activity.getString(R.string.linklib_connect_error_unknown_001);
                    break;
                case LOGIN_CANCELED:
                    result = activity.getString(R.string.linklib_connect_error_cancel);
                    break;
                case DUPLICATED_CAN_NOT_RETRY:
                    result = activity.getString(R.string.linklib_connect_error_duplicated);
                    break;
                case DUPLICATED_RETRY_OK:
                    result = activity.getString(R.string.linklib_connect_confirm_force_message);
                    break;
                case NO_GET_ACCOUNTS_PERMISSION_1:
                    result = activity.getString(R.string.linklib_error_no_get_accounts_permission_1);
                    break;
                case NO_GET_ACCOUNTS_PERMISSION_2:
                    result = activity.getString(R.string.linklib_error_no_get_accounts_permission_2);
                    break;
                case UNKNOWN_2:
                    result = activity.getString(R.string.linklib_connect_error_unknown_002);
                    break;
                case UNKNOWN_3:
                    result = activity.getString(R.string.linklib_connect_error_unknown_003);
                    break;
                default:
                    result = activity.getString(R.string.linklib_connect_error_unknown_002);
                    break;
            }
            return result;
        }
    }

    private Activity activity;
    private Provider provider;
    private ConnectListener listener;
    /**
     * Filled by the login success callback. connectProvider reads its token and secret, and
     * onSuccess receives this same object.
     */
    private ProviderCredential providerCredentials;

    /**
     * Throws a checked Exception when no link auth token is stored, because connectProvider puts
     * that token into every request body.
     */
    public ProviderConnector(Activity activity, Provider provider, ConnectListener listener) throws Exception{
        if (TextUtils.isEmpty(AimingLinkAuth.getLinkAuthToken(activity))) {
            throw new Exception("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }
        this.activity = activity;
        this.provider = provider;
        this.listener = listener;
    }

    public void startLogin() {
        ProviderRegistry.getProvider(activity, provider).login(new LoginCallback() {
            @Override
            public void onSuccess(ProviderCredential credential) {
                providerCredentials = credential;
                connectProvider(false);
            }

            @Override
            public void onError(String error, LoginStatus status, String description) {
                // Each listed login status maps to the ConnectError of the same meaning, and any
                // other status reports NETWORK. Unlike ConnectionRestorer, the provider's
                // description is dropped.
                switch (status) {
                    case CANCELED:
                        listener.onFailure(ProviderConnector.this, ConnectError.LOGIN_CANCELED);
                        break;
                    case CAN_NOT_GET_ACCESS_TOKEN:
                        listener.onFailure(ProviderConnector.this, ConnectError.LOGIN);
                        break;
                    case NO_GET_ACCOUNTS_PERMISSION_1:
                        listener.onFailure(ProviderConnector.this, ConnectError.NO_GET_ACCOUNTS_PERMISSION_1);
                        break;
                    case NO_GET_ACCOUNTS_PERMISSION_2:
                        listener.onFailure(ProviderConnector.this, ConnectError.NO_GET_ACCOUNTS_PERMISSION_2);
                        break;
                    default:
                        listener.onFailure(ProviderConnector.this, ConnectError.NETWORK);
                        break;
                }
            }
        });
    }

    /**
     * Requires a prior successful login, since it reads providerCredentials. The response body is
     * not inspected; onSuccess gets the login credential, not the returned token.
     */
    public void connectProvider(boolean overwrite) {

        AuthAPIsService service = AuthAPIsServiceFactory.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl());
        final ConnectProviderRequestBody body = new ConnectProviderRequestBody(
                AimingLinkAuth.getLinkAuthToken(activity),
                provider.getName(),
                providerCredentials.token,
                providerCredentials.secret,
                null,
                overwrite);

        service.postAuthConnections(body, new Callback() {
            @Override
            public void success(Object authToken, Response response) {
                handleSuccess((LinkAuthToken) authToken, response);
            }

            public void handleSuccess(LinkAuthToken authToken, Response response) {
                listener.onSuccess(providerCredentials);
            }

            @Override
            public void failure(RetrofitError error) {
                // HTTP 400, 404 and 500 become UNKNOWN_3, and 409 is split by its error body. Any
                // other HTTP status or error kind stays UNKNOWN_2.
                ConnectError connectError = ConnectError.UNKNOWN_2;
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    connectError = ConnectError.NETWORK;
                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                    int status = error.getResponse().getStatus();
                    switch (status) {
                        case 400:
                        case 404:
                        case 500:
                            connectError = ConnectError.UNKNOWN_3;
                            break;
                        case 409:
                            // A 409 whose error content equals auth/account_already_used, ignoring
                            // case, is DUPLICATED_CAN_NOT_RETRY. Any other 409 content becomes
                            // DUPLICATED_RETRY_OK.
                            ErrorResponse bodyAs = (ErrorResponse)error.getBodyAs(ErrorResponse.class);
                            if (bodyAs.getErrorContent().equalsIgnoreCase("auth/account_already_used")) {
                                connectError = ConnectError.DUPLICATED_CAN_NOT_RETRY;
                            } else {
                                connectError = ConnectError.DUPLICATED_RETRY_OK;
                            }
                            break;
                    }
                }

                listener.onFailure(ProviderConnector.this, connectError);
            }
        });
    }

}
