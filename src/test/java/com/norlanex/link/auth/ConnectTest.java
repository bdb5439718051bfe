/*
 * Tests the connect UI that connectLinkAuthToken opens: each provider's status in
 * ConnectDialogFragment's dialog, Facebook and Google logins, and the alert that follows each
 * outcome. A login screen is played by checking the started intent's action and returning the
 * result that screen would give. The helpers chain together: tap clicks a button and answers its
 * login; after runs an action and waits for a new alert, returning "title|message"; expect builds
 * the same string from resources. ConnectDialogFragment.instance is static, so the @After step
 * waits until it is null, and the next test opens a fresh dialog.
 */
package com.norlanex.link.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.norlanex.Host;
import com.norlanex.lapichro.MainActivity;
import com.norlanex.link.R;
import com.norlanex.link.auth.dialog.ConnectDialogFragment;
import com.norlanex.link.auth.provider.GoogleLoginHandler;
import com.norlanex.link.auth.provider.LoginCallback;
import com.norlanex.link.auth.provider.ProviderCredential;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 11 and 13: the connect UI, Facebook and Google through their stand-in login screens. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The button and status text view of each of the three providers.
     */
    static final int FB = R.id.linklib_fragment_dialog_connect_facebook_button, FB_INFO = R.id.linklib_fragment_dialog_connect_facebook_info,
            TW = R.id.linklib_fragment_dialog_connect_twitter_button, TW_INFO = R.id.linklib_fragment_dialog_connect_twitter_info,
            GG = R.id.linklib_fragment_dialog_connect_google_button, GG_INFO = R.id.linklib_fragment_dialog_connect_google_info;

    @After
    public void closeUi() throws InterruptedException {
        AimingLinkAuth.closeUi();
        Host.idleUntil(() -> ConnectDialogFragment.instance == null);
    }

    // Job 11 + 13: server status, Facebook connect, login cancel/error, 409 force (no, yes), 409 cannot retry; isConnectedProvider
    @Test
    public void connectsFacebook() throws Exception {
        MainActivity a = Host.startGame();
        Host.requestToken(a);
        // A newly fetched token has no provider connected.
        assertFalse(isConnected(a));
        Dialog d = openConnect(a, new AtomicInteger());
        for (int info : new int[] {FB_INFO, TW_INFO, GG_INFO}) assertEquals(a.getString(R.string.linklib_not_connected), text(d, info));

        // A cancel, an error extra, and a token each map to their own alert. Only the token also
        // flips FB_INFO to connected.
        assertEquals(expect(a, R.string.linklib_connect_canceled_title, R.string.linklib_connect_error_cancel),
                tap(a, d, FB, LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null));
        assertEquals(expect(a, R.string.linklib_connect_failure, R.string.linklib_connect_error_unknown_001),
                tap(a, d, FB, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "boom")));
        assertEquals(expect(a, R.string.linklib_connect_success, R.string.linklib_connect_success_message),
                tap(a, d, FB, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, facebook("fb-1")));
        assertEquals(a.getString(R.string.linklib_connected), text(d, FB_INFO));
        assertTrue(isConnected(a));

        // This account already has fb-1: confirm, "no" cancels, "yes" forces fb-2 in
        String confirm = expect(a, R.string.linklib_connect_confirm_force_title, R.string.linklib_connect_confirm_force_message);
        // fb-2 arrives while this account holds fb-1, so a force confirmation is shown instead of
        // a result.
        assertEquals(confirm, tap(a, d, FB, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, facebook("fb-2")));
        // "No" on the confirmation ends in a failure alert with the cancel message, and nothing is
        // replaced.
        assertEquals(expect(a, R.string.linklib_connect_failure, R.string.linklib_connect_error_cancel),
                after(() -> Host.latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
        assertEquals(confirm, tap(a, d, FB, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, facebook("fb-2")));
        assertEquals(expect(a, R.string.linklib_connect_success, R.string.linklib_connect_success_message),
                after(() -> Host.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()));

        // Another link account (a new device): fb-2, now held by the first one, can't be taken
        AimingLinkAuth.setLinkAuthToken(a, "");
        Host.requestToken(a);
        // The open dialog now acts for the new account. fb-2 belongs to the first account, so a
        // duplicated error is shown and no force is offered.
        assertEquals(expect(a, R.string.linklib_connect_failure, R.string.linklib_connect_error_duplicated),
                tap(a, d, FB, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, facebook("fb-2")));
    }

    // Job 11 + 13: Google without GET_ACCOUNTS asks permission 12; denied -> NO_GET_ACCOUNTS_PERMISSION_2 / _1 (rationale), granted -> account picker -> connected
    @Test
    public void connectsGoogleAfterAccountsPermission() throws Exception {
        MainActivity a = Host.startGame();
        Host.requestToken(a);
        Dialog d = openConnect(a, new AtomicInteger());
        ShadowPackageManager pm = shadowOf(a.getPackageManager());

        // Without a rationale the _2 message is expected; with one, the _1 message.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, false);
        assertEquals(expect(a, R.string.linklib_connect_failure, R.string.linklib_error_no_get_accounts_permission_2),
                after(() -> loginGoogle(a, d, PackageManager.PERMISSION_DENIED)));
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        assertEquals(expect(a, R.string.linklib_connect_failure, R.string.linklib_error_no_get_accounts_permission_1),
                after(() -> loginGoogle(a, d, PackageManager.PERMISSION_DENIED)));
        // Once the permission is granted, the account picker starts; answering it with an account
        // name ends in success.
        assertEquals(expect(a, R.string.linklib_connect_success, R.string.linklib_connect_success_message), after(() -> {
            loginGoogle(a, d, PackageManager.PERMISSION_GRANTED);
            answer(a, AccountPicker.ACTION_CHOOSE_ACCOUNT, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@gmail.com"));
        }));
        assertEquals(a.getString(R.string.linklib_connected), text(d, GG_INFO));
    }

    // Job 11: Play services fail the connect, the user completes the resolution, and the retried connect fails again -> the error reaches the caller
    @Test
    public void googleRetryFailingAfterResolutionIsReported() throws Exception {
        MainActivity a = Host.startGame();
        AtomicReference<String> result = new AtomicReference<>();
        // The handler is driven directly, without the dialog. 9002 answers the account picker, and
        // 9001 answers the resolution.
        GoogleLoginHandler google = new GoogleLoginHandler(a);
        google.login(new LoginCallback() {
            public void onSuccess(ProviderCredential credential) { result.set("success"); }
            public void onError(String provider, LoginStatus status, String message) { result.set(status.name()); }
        });
        google.onActivityResult(9002, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@gmail.com"));
        // A failure that carries a PendingIntent can be resolved, so no error reaches the callback
        // yet.
        google.onConnectionFailed(new ConnectionResult(4, PendingIntent.getActivity(a, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE)));
        google.onActivityResult(9001, Activity.RESULT_OK, null);
        // The retry after the resolution fails again with nothing to resolve, and this error must
        // reach the callback.
        google.onConnectionFailed(new ConnectionResult(4, null));
        assertEquals("CAN_NOT_GET_ACCESS_TOKEN", result.get());
    }

    /** Clicks Google: it asks for GET_ACCOUNTS (request 12, not the picker's 9002); the user answers. */
    private static void loginGoogle(MainActivity a, Dialog d, int grant) {
        d.findViewById(GG).performClick();
        // Robolectric models the permission request as an activity started for result; the answer
        // comes back in its names and results extras.
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(12, ask.requestCode);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.GET_ACCOUNTS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
    }

    // Job 11: the server can't answer for the stored token (unknown to it) -> each provider shows the failed status
    @Test
    public void showsFailedStatusWhenServerCannotAnswer() throws Exception {
        MainActivity a = Host.startGame();
        // The server does not know this token, so all three providers show the failed status.
        AimingLinkAuth.setLinkAuthToken(a, "token-unknown-to-the-server");
        Dialog d = openConnect(a, new AtomicInteger());
        for (int info : new int[] {FB_INFO, TW_INFO, GG_INFO}) assertEquals(a.getString(R.string.linklib_get_status_failed), text(d, info));
    }

    static Dialog openConnect(Activity a, AtomicInteger ended) throws InterruptedException {
        // ended counts the close callbacks; the tests pass a new counter and never read it.
        AimingLinkAuth.connectLinkAuthToken(a, ended::incrementAndGet);
        Host.idleUntil(() -> ConnectDialogFragment.instance.getDialog() != null);
        Dialog d = ConnectDialogFragment.instance.getDialog();
        // The status texts fill in only after the server answers, so an empty FB_INFO means the
        // dialog is not ready yet.
        Host.idleUntil(() -> !text(d, FB_INFO).isEmpty());
        return d;
    }

    static boolean isConnected(Activity a) throws InterruptedException {
        AtomicReference<Boolean> connected = new AtomicReference<>();
        // The answer comes back through a callback, so the result is waited for on the main
        // looper.
        AimingLinkAuth.isConnectedProvider(a, connected::set);
        Host.idleUntil(() -> connected.get() != null);
        return connected.get();
    }

    /** Clicks a provider button, plays its login screen and returns the alert that follows. */
    static String tap(Activity a, Dialog d, int button, String action, int result, Intent data) throws InterruptedException {
        return after(() -> {
            d.findViewById(button).performClick();
            answer(a, action, result, data);
        });
    }

    static void answer(Activity a, String action, int result, Intent data) {
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        // Checking the action makes a flow that opens the wrong login screen fail here, rather
        // than in a later alert.
        assertEquals(action, login.getAction());
        shadowOf(a).receiveResult(login, result, data);
    }

    /** Runs the action and returns "title|message" of the next alert shown. */
    static String after(Runnable action) throws InterruptedException {
        // The alert shown before is kept so that a new one can be told apart by identity. If the
        // action shows no alert, idleUntil fails the test.
        AlertDialog before = Host.latestAlert();
        action.run();
        Host.idleUntil(() -> Host.latestAlert() != before);
        ShadowAlertDialog alert = shadowOf(Host.latestAlert());
        return alert.getTitle() + "|" + alert.getMessage();
    }

    static String expect(Activity a, int title, int message) { return a.getString(title) + "|" + a.getString(message); }

    static String text(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

    static Intent facebook(String token) {
        // The user id is built from the token, so each Facebook token stands for a different user.
        return new Intent().putExtra(LoginManager.EXTRA_TOKEN, token)
                .putExtra(LoginManager.EXTRA_USER_ID, "id-" + token).putExtra(LoginManager.EXTRA_USER_NAME, "Player");
    }
}
