package com.norlanex.link.auth;

import android.app.Activity;
import android.content.Intent;

import com.facebook.appevents.AppEventsLogger;

/**
 * Helper for LifecycleEvent of Activity
 */
class AuthLifecycleHelper {
    /**
     * Called from onResume; must be paired with deactivateApp in onPause.
     */
    public static void activateApp(Activity activity) {
        // Logs app activation with Facebook App Events
        AppEventsLogger.activateApp(activity);
    }

    public static void deactivateApp(Activity activity) {
        // Logs app de-activation with Facebook App Events
        AppEventsLogger.deactivateApp(activity);
    }

    public static void forwardActivityResult(
            Activity activity, int requestCode, int resultCode, Intent data) {
        ProviderRegistry.forwardActivityResult(activity, requestCode, resultCode, data);
    }

}
