/**
 * Stand-in for Google Play services' UserRecoverableAuthException (not served by any registry
 * here): an auth failure the user could fix on the screen its intent starts; the stand-in
 * GoogleAuthUtil never raises it itself.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** Starts the screen where the user fixes the failure, e.g. grants consent. */
    public Intent getIntent() {
        return intent;
    }
}
