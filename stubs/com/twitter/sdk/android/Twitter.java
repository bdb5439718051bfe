/** Stand-in for Twitter Kit's Twitter (not served by any registry here): only tells its version. */
package com.twitter.sdk.android;

public class Twitter {

    /** Version string of this stand-in. */
    public static final String VERSION = "stand-in";

    private static final Twitter instance = new Twitter();

    private Twitter() {
    }

    public static Twitter getInstance() {
        return instance;
    }

    public String getVersion() {
        return VERSION;
    }
}
