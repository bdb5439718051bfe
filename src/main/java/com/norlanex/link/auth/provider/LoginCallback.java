/*
 * Defines how a login handler reports back: onSuccess with the credential, or onError with the
 * provider name, a LoginStatus and a message.
 */
package com.norlanex.link.auth.provider;

public interface LoginCallback {

    public static enum LoginStatus {
        SUCCESS,
        NETWORK_ERROR,
        CANCELED,
        CAN_NOT_GET_ACCESS_TOKEN,
        NO_GET_ACCOUNTS_PERMISSION_1,
        NO_GET_ACCOUNTS_PERMISSION_2
    }

    public void onSuccess(ProviderCredential credential);

    public void onError(String provider, LoginStatus status, String message);
}
