/**
 * Stand-in for the Facebook SDK's FacebookSdk (not served by any registry here): remembers the
 * application context it was initialized with and tells its version.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /** Version string of this stand-in. */
    public static final String SDK_VERSION = "stand-in";

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static String getSdkVersion() {
        // The real SDK returns its release version here.
        return SDK_VERSION;
    }
}
