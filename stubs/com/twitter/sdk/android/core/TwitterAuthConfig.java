/** Stand-in for Twitter Kit's TwitterAuthConfig (not served by any registry here): the app's consumer key and secret. */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        if (consumerKey == null || consumerSecret == null) {
            throw new IllegalArgumentException(
                    "TwitterAuthConfig needs a consumer key and a consumer secret.");
        }
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
