package com.norlanex.link.auth;

import android.app.Activity;

import com.norlanex.link.common.Storage;

import java.io.IOException;

/**
 * This class contains static methods for saving LinkAuthTokens in storage.
 */
class LinkAuthTokenStore {
    /**
     * A new Storage is made from the activity on each save; nothing is cached.
     */
    public static void saveLinkAuthToken(Activity activity, String token) throws IOException {
        Storage storage = new Storage(activity);
        storage.saveLinkAuthToken(token);
    }
}
