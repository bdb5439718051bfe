/*
 * Lists the login providers; getName gives each one's lowercase name, and "?" for NONE.
 */
package com.norlanex.link.auth.provider;

public enum Provider {
    NONE, TWITTER, FACEBOOK, GOOGLE;

    public String getName() {

        return (this == TWITTER ? "twitter" : (this == FACEBOOK ? "facebook" : (this == GOOGLE ? "google" : "?")));
    }
}
