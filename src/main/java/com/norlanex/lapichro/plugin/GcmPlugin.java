/*
 * Wraps Google Play services GCM calls for an activity, always through its application context.
 * One method registers with a sender id, and the other fetches the instance token for that sender.
 */
package com.norlanex.lapichro.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * GCMに対する処理を行うプラグイン
 */
public class GcmPlugin {
    private static final String TAG = GcmPlugin.class.getSimpleName();
    private final Activity mActivity;

    public GcmPlugin(Activity activity) {
        mActivity = activity;
    }

    /**
     * senderIdでGCMに登録する
     *
     * @param senderId
     */
    public void registerNotifyToken(String senderId) {
        try {
            Context context = mActivity.getApplicationContext();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

            if (null != gcm) {
                // The registration id returned here is discarded, so callers get a token through
                // getNotifyToken instead.
                gcm.register(senderId);
            }
        } catch (IOException e) {
            Log.e(TAG, "registerNotifyToken", e);
        }
    }

    public String getNotifyToken(String senderId) {
        try {
            Context context = mActivity.getApplicationContext();
            InstanceID instanceID = InstanceID.getInstance(context);
            // Asks for a token with the "GCM" scope. Both an IOException and a missing instance
            // yield an empty string, so callers cannot tell a failure from an absent token.
            return null == instanceID ? "" : instanceID.getToken(senderId, "GCM", null);
        } catch (IOException e) {
            Log.e(TAG, "getNotifyToken", e);
        }

        return "";
    }

}
