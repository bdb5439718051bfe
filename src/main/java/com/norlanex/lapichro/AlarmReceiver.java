/*
 * Turns an alarm broadcast into a notification, passing the title and context text from the
 * intent's extras to MainActivity.createNotifycation with id 0.
 */
package com.norlanex.lapichro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        String sTitle = bundle.getString("NotificationTitle");
        String sContext = bundle.getString("NotificationContext");

        MainActivity.createNotifycation(context, 0, sTitle, sContext);
    }
}
