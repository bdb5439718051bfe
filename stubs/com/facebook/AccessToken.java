/**
 * Stand-in for the Facebook SDK's AccessToken (not served by any registry here): the token string
 * and the user it belongs to, as the login screen answered them.
 */
package com.facebook;

public final class AccessToken {

    private final String token;
    private final String userId;
    private final String userName;

    public AccessToken(String token, String userId, String userName) {
        this.token = token;
        this.userId = userId;
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** Read by the "me" request. */
    String getUserName() {
        // The real AccessToken holds no user name.
        return userName;
    }
}
