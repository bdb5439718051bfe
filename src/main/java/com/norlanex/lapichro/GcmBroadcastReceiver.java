/*
 * Receives GCM broadcasts and hands the same intent, extras included, to GcmIntentService under a
 * wake lock so the device stays awake while the service starts. The broadcast result is then
 * marked OK.
 */
package com.norlanex.lapichro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "AndroidPlugin." + GcmBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "GcmBroadcastReceiver onReceive");
        // 受信処理をIntentServiceに委譲する
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setClass(context, GcmIntentService.class)));
        setResultCode(Activity.RESULT_OK);
    }

}
