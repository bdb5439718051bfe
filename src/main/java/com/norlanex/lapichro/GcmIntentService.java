package com.norlanex.lapichro;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Turns a pushed message into a notification, then releases the wake lock that
 * GcmBroadcastReceiver took. The message's "title" and "message" extras become the notification's
 * title and text.
 */
public class GcmIntentService extends IntentService {
    /**
     * Log tag shared under the "AndroidPlugin." prefix, so one logcat filter catches every plugin
     * class.
     */
    private static final String TAG = "AndroidPlugin." + GcmIntentService.class.getSimpleName();
    /**
     * Apart from the alarm's id 0, so a push does not replace an alarm notification.
     */
    private static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent with no extras posts nothing, but the wake lock below is still released.
        if (extras != null && !extras.isEmpty()) {
            Log.d(TAG, "Received: " + extras);
            MainActivity.createNotifycation(this, NOTIFICATION_ID, extras.getString("title"), extras.getString("message"));
        }
        // Runs on every path, the no-extras one too; skipping it would leave the receiver's wake
        // lock held.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
