/**
 * Stand-in for the Facebook SDK's AppEventsLogger (not served by any registry here): sends no
 * events; it only keeps whether the app is currently activated.
 */
package com.facebook.appevents;

import android.app.Activity;

public class AppEventsLogger {

    private static volatile boolean activated;

    private AppEventsLogger() {
    }

    public static void activateApp(Activity activity) {
        activated = true;
    }

    public static void deactivateApp(Activity activity) {
        activated = false;
    }
}
