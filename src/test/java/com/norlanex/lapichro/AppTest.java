/*
 * Robolectric tests for the game app's own pieces: MainActivity's hand-off to the SDK and to the
 * scripts' listeners, alarm and push notifications, GcmPlugin tokens, the web login activity and
 * memory reporting. Tests that need the SDK begin with Host.startGame, which builds MainActivity
 * and starts the link server on the manifest's LinkUrlBase. Answers that arrive on the main looper
 * are awaited with Host.idleUntil. Shared static state is put back by the tests that touch it: the
 * MainActivity listeners are set to null again, and UnityPlayer.sentMessages is cleared before it
 * is read.
 */
package com.norlanex.lapichro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fy.plugin.MemoryUsed;
import com.norlanex.Host;
import com.norlanex.lapichro.plugin.GcmPlugin;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.util.Purchase;
import com.norlanex.unity.CustomUnityPlayerActivityListener;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The application that every shadowOf(app) call below reads, for bound and unbound services,
     * started services and package data.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // Job 1: SDK set up from the manifest; lifecycle, activity and permission results, destroy reach the SDK and the scripts' listeners.
    @Test
    public void mainActivityJoinsSdkAndListeners() throws Exception {
        // This builds the SDK's global from the manifest; the second activity built later only
        // exists to record lifecycle events.
        Host.startGame();
        // The URL is read straight from the manifest meta-data, so the check holds whatever
        // LinkUrlBase the manifest sets.
        Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        assertEquals(meta.getString("com.norlanex.link.LinkUrlBase"), AimingLinkGlobal.getInstance().getLinkBaseUrl());
        assertEquals("Gems", AimingLinkGlobal.getInstance().getItemDisplayName());

        // One Recorder serves as each kind of listener. Both are set before the activity is built,
        // so the calls that setup() makes are recorded too.
        Recorder main = new Recorder(), unity = new Recorder();
        MainActivity.setMainActivityListener(main);
        MainActivity.setCustomUnityPlayerActivityListener(unity);
        // setup() drives create, start and resume. The expected lists below show that the main
        // listener's events begin at start, while the unity listener also gets create.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = game.get();
        Intent pick = new Intent("com.example.PICK");
        activity.startActivityForResult(pick, 77);
        // Request 77 comes back with RESULT_OK, which is -1, and extra "x". Recorder turns this
        // into "result 77 -1 picked".
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("x", "picked"));
        // restart() yields both "restart" and "start" in the expected list, which is why start and
        // resume each appear twice.
        game.pause().stop().restart().resume();
        // A configuration change (a rotation) keeps the game's activity, which the SDK holds.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        assertSame(activity, game.configurationChange(landscape).get());
        // The listeners are static. Clearing them keeps activities built later, here or in other
        // tests, from writing into these recorders.
        MainActivity.setMainActivityListener(null);
        MainActivity.setCustomUnityPlayerActivityListener(null);
        List<String> expected = Arrays.asList("start", "resume", "result 77 -1 picked", "pause", "stop", "restart", "start", "resume");
        assertEquals(expected, main.events);
        List<String> withCreate = new ArrayList<>(expected);
        // The only difference between the two lists is the leading "create".
        withCreate.add(0, "create");
        assertEquals(withCreate, unity.events);

        // Storage permission (11) denied: the SDK's alert, then its close reports to the token listener.
        List<String> token = new ArrayList<>();
        // One listener gets both answers. The first is "ok" once the token arrives; the second
        // comes after the permission alert is closed.
        AimingLinkAuth.requestLinkAuthToken(activity, new AimingLinkAuth.LinkAuthTokenListener() {
            public void onSuccess(String t) { token.add("ok"); }
            public void onFailure(AimingLinkAuth.LinkAuthTokenError e, String cause) { token.add(e.name()); }
        });
        Host.idleUntil(() -> token.size() == 1);
        // Request code 11 with a denied WRITE_EXTERNAL_STORAGE is expected to show the alert that
        // the next lines check and close.
        activity.onRequestPermissionsResult(11, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = Host.latestAlert();
        assertEquals("Permission required", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Closing the alert is expected to give a second callback on the same listener, so the
        // list grows to two entries.
        Host.idleUntil(() -> token.size() == 2);
        assertEquals(Arrays.asList("ok", "NO_WRITE_EXTERNAL_STORAGE_PERMISSION"), token);

        // Destroy disposes the purchase flow: the billing service is unbound.
        Host.bindBilling();
        List<String> billing = new ArrayList<>();
        AimingLinkPurchase.initialize(activity, new BuyRecorder(billing));
        // The first event that BuyRecorder logs must be the initialize outcome.
        Host.idleUntil(() -> !billing.isEmpty());
        assertEquals("initialized", billing.get(0));
        // Nothing is unbound before destroy. Exactly one unbound connection afterwards shows that
        // destroy released the billing binding.
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        game.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // A setting missing from the manifest, with no value given, reads as "".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.norlanex.link.LinkAccessToken");
        assertEquals("", new AimingLinkGlobal(app, null, "http://127.0.0.1:18080", "Gems", "").getLinkAccessToken());
    }

    // Job 2: an alarm posts notification 0; a later alarm replaces it.
    @Test
    public void alarmPostsAndReplacesNotificationZero() {
        // The shadow counts notifications by id and returns the one last posted under each id.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        alarm("Lapichro", "Stamina is full");
        alarm("Lapichro", "A new event started");
        // Both alarms post under the same id, so one notification remains, and it carries the
        // second alarm's text.
        assertEquals(1, notifications.size());
        Notification n = notifications.getNotification(0);
        assertEquals("Lapichro", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new event started", n.extras.getString(Notification.EXTRA_TEXT));
    }

    // Job 3: a push reaches GcmIntentService under a wake lock; the service posts notification 1 and releases the lock.
    @Test
    public void pushBecomesNotificationAndReleasesWakeLock() {
        // A GCM-style RECEIVE broadcast with the app's package as its category; its title and
        // message extras become the notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.norlanex.lapichro")
                .putExtra("title", "Lapichro").putExtra("message", "Your crops are ready"));
        // Idling the main looper lets the receiver run, and the receiver starts the service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The receiver's wake lock is still held here, because the service has not run yet.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // handleIntent runs the service's work on this thread. By the time destroy returns,
        // notification 1 must be posted and the lock released.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().destroy();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Your crops are ready", n.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(lock.isHeld());
    }

    // Job 4: GcmPlugin registers and gives a token per sender id; "" when the sender id is refused.
    @Test
    public void gcmPluginTokens() throws Exception {
        GcmPlugin gcm = new GcmPlugin(Host.startGame());
        gcm.registerNotifyToken("123456789");
        // " " is registered as well; the assertion at the end expects it to be refused, so its
        // token reads as "".
        gcm.registerNotifyToken(" ");
        String token = gcm.getNotifyToken("123456789");
        assertFalse(token.isEmpty());
        // Only "123456789" was registered. The test asks only that another sender id does not get
        // the same token.
        assertNotEquals(token, gcm.getNotifyToken("987654321"));
        assertEquals("", gcm.getNotifyToken(" "));
    }

    // Job 5: CustomWebActivity loads the url; only a fragment with the receive marker is sent (then it closes); back sends "".
    @Test
    public void webActivitySendsMarkedFragmentAndBack() {
        // url is the page to load. target and method name the UnityPlayer message, and receive is
        // the fragment marker "result=".
        Intent intent = new Intent(app, CustomWebActivity.class).putExtra("url", "http://127.0.0.1/login")
                .putExtra("target", "WebLogin").putExtra("method", "OnResult").putExtra("receive", "result=");
        CustomWebActivity web = Robolectric.buildActivity(CustomWebActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the content view.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/login", shadowOf(view).getLastLoadedUrl());
        // sentMessages is static, so it is cleared before anything here is checked.
        UnityPlayer.sentMessages.clear();

        // The fragment "step=2" has no "result=" marker. The URL is expected to load in the view,
        // with nothing sent and the activity still open.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/next#step=2"));
        assertEquals("http://127.0.0.1/next#step=2", shadowOf(view).getLastLoadedUrl());
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        assertFalse(web.isFinishing());
        // Back is expected to send an empty argument, which shows as "WebLogin.OnResult()".
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The fragment "result=ok" holds the marker; the whole fragment is sent as the argument,
        // and the activity then finishes.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/done#result=ok");
        assertEquals("[WebLogin.OnResult(), WebLogin.OnResult(result=ok)]", UnityPlayer.sentMessages.toString());
        assertTrue(web.isFinishing());
    }

    // Job 6: MemoryUsed gives the process's PSS (KB from the system) in bytes.
    @Test
    @Config(shadows = ProcessMemory.class)
    public void memoryUsedIsPssInBytes() {
        // ProcessMemory reports 1000 + 2000 + 48 = 3048 KB of PSS, so 3048 * 1024 = 3,121,152
        // bytes is expected.
        assertEquals((1000 + 2000 + 48) * 1024L, new MemoryUsed(app).getUsedMemorySize());
    }

    /** Robolectric answers getProcessMemoryInfo with null; this plays the device's part with known PSS values per pid. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].dalvikPss = 1000;
                infos[i].nativePss = 2000;
                infos[i].otherPss = 48;
            }
            return infos;
        }
    }

    /**
     * Calls the receiver's onReceive directly, with no AlarmManager. The title and text travel
     * under the "NotificationTitle" and "NotificationContext" extras.
     */
    private void alarm(String title, String text) {
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class)
                .putExtra("NotificationTitle", title).putExtra("NotificationContext", text));
    }

    /**
     * Records each call as a word, in order. onActivityResult reads extra "x" from data, so data
     * must not be null here.
     */
    private static class Recorder implements MainActivityListener, CustomUnityPlayerActivityListener {
        final List<String> events = new ArrayList<>();
        public void onCreate() { events.add("create"); }
        public void onStart() { events.add("start"); }
        public void onRestart() { events.add("restart"); }
        public void onResume() { events.add("resume"); }
        public void onPause() { events.add("pause"); }
        public void onStop() { events.add("stop"); }
        public void onActivityResult(int request, int result, Intent data) {
            events.add("result " + request + " " + result + " " + data.getStringExtra("x"));
        }
    }

    /**
     * Only the initialize outcome is recorded; the restore and buy callbacks are left empty
     * because the test checks nothing past initialization.
     */
    private static class BuyRecorder implements AimingLinkPurchase.BuyListener {
        final List<String> events;
        BuyRecorder(List<String> events) { this.events = events; }
        public void onInitializeSuccess() { events.add("initialized"); }
        public void onInitializeFailure(String message) { events.add("failed " + message); }
        public void onRestoreBegin() {}
        public void onRestoreFinished(AimingLinkPurchase.BuyResult s, String m, List<Purchase> r, List<Purchase> f) {}
        public void onBuySuccess(String id, String payload, boolean viaRestore) {}
        public void onBuyFailure(AimingLinkPurchase.BuyResult s, String m) {}
    }
}
