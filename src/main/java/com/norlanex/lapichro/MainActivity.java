/*
 * Hosts the game as a Unity player activity and forwards lifecycle steps, activity results and
 * permission results to the link auth and purchase SDKs and to up to two listeners held in static
 * fields. Listener calls run after the superclass call on the way up (create, start, resume) and
 * before it on the way down (pause, stop). The static notification helper posts notifications that
 * reopen this activity, and the push service calls it as well.
 */
package com.norlanex.lapichro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.unity.CustomUnityPlayerActivityListener;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. It starts the link SDK and hands it the lifecycle calls, activity results
 * and permission results it needs; the game's scripts follow the same calls through the listeners
 * they register.
 */
public class MainActivity extends UnityPlayerActivity {
    /**
     * Every notification posted by createNotifycation goes to this one channel, so the user's
     * settings for the channel apply to all of them.
     */
    private static final String CHANNEL_ID = "lapichro";

    /**
     * Static so the scripts can register before the activity is created; null means none.
     */
    private static MainActivityListener mainActivityListener;
    /**
     * Has the same static lifetime and null rule as mainActivityListener; only this listener also
     * receives onCreate.
     */
    private static CustomUnityPlayerActivityListener unityPlayerActivityListener;

    /**
     * Replaces any earlier listener, and passing null stops forwarding.
     */
    public static void setMainActivityListener(MainActivityListener listener) {
        mainActivityListener = listener;
    }

    public static void setCustomUnityPlayerActivityListener(CustomUnityPlayerActivityListener listener) {
        unityPlayerActivityListener = listener;
    }

    /**
     * Posts a notification that opens the game; a later one with the same id replaces it.
     */
    public static void createNotifycation(Context context, int id, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist only from Android O on; creating a channel whose id already
        // exists keeps the user's settings for it, so creating it on every post does not reset
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Lapichro", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // SINGLE_TOP delivers the tap to a running instance at the top of the stack instead of
        // stacking a second one; NEW_TASK is needed because the context can be a service, such as
        // the push service.
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the notification id as the request code keeps one PendingIntent per id, so ids 0
        // and 1 do not overwrite each other, while FLAG_UPDATE_CURRENT refreshes the intent for a
        // repeated id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Auto-cancel removes the notification once it is tapped.
        manager.notify(id, builder.setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The auth SDK is initialized before the listener's onCreate is called.
        AimingLinkAuth.initialize(getApplicationContext());
        if (unityPlayerActivityListener != null) unityPlayerActivityListener.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mainActivityListener != null) mainActivityListener.onStart();
        if (unityPlayerActivityListener != null) unityPlayerActivityListener.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mainActivityListener != null) mainActivityListener.onRestart();
        if (unityPlayerActivityListener != null) unityPlayerActivityListener.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AimingLinkAuth.onResume(this);
        if (mainActivityListener != null) mainActivityListener.onResume();
        if (unityPlayerActivityListener != null) unityPlayerActivityListener.onResume();
    }

    @Override
    protected void onPause() {
        AimingLinkAuth.onPause(this);
        if (mainActivityListener != null) mainActivityListener.onPause();
        if (unityPlayerActivityListener != null) unityPlayerActivityListener.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mainActivityListener != null) mainActivityListener.onStop();
        if (unityPlayerActivityListener != null) unityPlayerActivityListener.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The purchase SDK is released before super.onDestroy(), and neither listener is told of
        // destruction.
        AimingLinkPurchase.onDestroy(this);
        super.onDestroy();
    }

    /**
     * Billing answers go to the purchase flow; the rest, such as provider logins, to the auth part.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A true return from the purchase SDK means it handled the result, so only otherwise does
        // the auth SDK see it; the listeners below receive every result either way.
        if (!AimingLinkPurchase.onActivityResult(this, requestCode, resultCode, data)) {
            AimingLinkAuth.onActivityResult(this, requestCode, resultCode, data);
        }
        if (mainActivityListener != null) mainActivityListener.onActivityResult(requestCode, resultCode, data);
        if (unityPlayerActivityListener != null) unityPlayerActivityListener.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go only to the auth SDK, and neither listener receives them.
        AimingLinkAuth.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
