/**
 * Stand-in for Google Play services' GoogleCloudMessaging (not served by any registry here): the
 * registration id is InstanceID's token for the sender ids (joined with ',') and scope "GCM", so
 * for one sender both give the same value. No sender, or a blank one, is refused with an
 * IOException, as the real service refuses it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        // No main-thread check, unlike Play services, which throws IOException MAIN_THREAD there.
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        return InstanceID.getInstance(context).getToken(senders.toString(), "GCM", null);
    }
}
