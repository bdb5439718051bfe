/**
 * Stand-in for Google Play services' UserRecoverableAuthException (not served by any registry
 * here): an auth failure the user could fix; the stand-in GoogleAuthUtil never raises it itself.
 */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
