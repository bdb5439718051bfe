/**
 * Stand-in for Google Play services' GoogleAuthUtil (not served by any registry here): the token
 * for an account and scope is derived as InstanceID derives its tokens (a digest of the app's
 * package name, the account name and the scope), so the same app, account and scope always get
 * the same token. Tokens are derived, not stored, so clearToken has nothing to drop.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.trim().isEmpty()) {
            throw new IllegalArgumentException("Account name must not be empty.");
        }
        if (scope == null || scope.trim().isEmpty()) {
            throw new GoogleAuthException("Scope must not be empty.");
        }
        // Derived locally here, unlike Play services, which fetches the token from Google's
        // servers.
        return InstanceID.getInstance(context).getToken(accountName, scope, null);
    }

    public static void clearToken(Context context, String token)
            throws IOException, GoogleAuthException {
        if (token == null) {
            throw new IllegalArgumentException("Token must not be null.");
        }
    }
}
