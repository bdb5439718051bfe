package com.norlanex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.norlanex.lapichro.MainActivity;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import linkserver.LinkServerStandIn;

/**
 * The game's side in the tests: MainActivity created by Robolectric from the manifest, the link
 * server stand-in on the manifest's LinkUrlBase, and waiting for answers that come back on the
 * main looper.
 */
public final class Host {
    public static LinkServerStandIn server;

    /**
     * The activity is built first because the server's address is read from AimingLinkGlobal,
     * which the activity's setup configures from the manifest. Each call replaces the static
     * server.
     */
    public static MainActivity startGame() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = LinkServerStandIn.startOn(AimingLinkGlobal.getInstance().getLinkBaseUrl());
        return activity;
    }

    /** Runs the main looper until the condition holds; Retrofit and AsyncTask answer there. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 2000 rounds with a 5 ms sleep each, so about 10 seconds plus idling before the
        // test fails.
        for (int i = 0; i < 2000; i++) {
            // Idles before checking, so callbacks already posted run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(5);
        }
        fail("no answer in time");
    }

    /** Asks for a link auth token as the game's scripts do and waits for it. */
    public static String requestToken(MainActivity activity) throws InterruptedException {
        final AtomicReference<String> token = new AtomicReference<>();
        AimingLinkAuth.requestLinkAuthToken(activity, new AimingLinkAuth.LinkAuthTokenListener() {
            public void onSuccess(String linkAuthToken) { token.set(linkAuthToken); }
            // A failure also sets the reference, so the wait ends. Callers tell the two apart by
            // the "failure " prefix.
            public void onFailure(AimingLinkAuth.LinkAuthTokenError error, String cause) { token.set("failure " + error); }
        });
        idleUntil(() -> token.get() != null);
        return token.get();
    }

    /** Plays the Play Store's part: IabHelper's bind reaches the billing stand-in. */
    public static PlayStoreBillingStandIn bindBilling() {
        PlayStoreBillingStandIn billing = new PlayStoreBillingStandIn(RuntimeEnvironment.getApplication());
        // The intent must carry both the billing action and the Play Store package, or the bind
        // finds no service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    public static AlertDialog latestAlert() {
        // Null when no alert has been shown yet.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
