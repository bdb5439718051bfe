package com.norlanex.link.auth;

import static com.norlanex.link.auth.ConnectTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.norlanex.Host;
import com.norlanex.lapichro.MainActivity;
import com.norlanex.link.R;
import com.norlanex.link.auth.dialog.ConnectDialogFragment;
import com.norlanex.link.auth.dialog.RestoreDialogFragment;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 12 and 13: the restore UI through the Twitter stand-in login screen; closeUi. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    /**
     * The restore dialog's Twitter button, kept apart from the connect dialog's TW button that
     * ConnectTest supplies.
     */
    private static final int TW_RESTORE = R.id.linklib_fragment_dialog_restore_twitter_button;

    // Job 12 + 13: Twitter connected on a link account; restore: login cancel, account on no link account (dialog stays), found -> SUCCESS + token stored; close -> CANCELED; closeUi with both UIs open ends both, and both reopen
    @Test
    public void restoresThroughTwitter() throws Exception {
        MainActivity a = Host.startGame();
        String token = Host.requestToken(a);
        Dialog connect = openConnect(a, new AtomicInteger());
        assertEquals(expect(a, R.string.linklib_connect_success, R.string.linklib_connect_success_message),
                tap(a, connect, TW, TwitterAuthClient.ACTION_AUTHORIZE, Activity.RESULT_OK, twitter("tw-1")));
        // The connect UI is closed before the token is cleared, so the restore below starts with
        // no link UI open.
        AimingLinkAuth.closeUi();
        AimingLinkAuth.setLinkAuthToken(a, ""); // the token is lost (a new device)

        AtomicReference<String> end = new AtomicReference<>();
        Dialog d = openRestore(a, end);
        // A cancelled Twitter login shows its own alert and, as checked below, leaves the dialog
        // open with no listener call.
        assertEquals(expect(a, R.string.linklib_restore_canceled_title, R.string.linklib_restore_error_cancel),
                tap(a, d, TW_RESTORE, TwitterAuthClient.ACTION_AUTHORIZE, Activity.RESULT_CANCELED, null));
        assertEquals(expect(a, R.string.linklib_restore_failure, R.string.linklib_restore_error_link_user_not_found),
                tap(a, d, TW_RESTORE, TwitterAuthClient.ACTION_AUTHORIZE, Activity.RESULT_OK, twitter("tw-nobody")));
        // Neither failure ends the flow: only a found account or the close button reaches the
        // listener.
        assertTrue(d.isShowing());
        assertNull(end.get());
        // On success the listener ends the flow, so the click and the login answer are done by
        // hand and the test waits on the listener.
        d.findViewById(TW_RESTORE).performClick();
        answer(a, TwitterAuthClient.ACTION_AUTHORIZE, Activity.RESULT_OK, twitter("tw-1"));
        Host.idleUntil(() -> end.get() != null);
        // The restored token is the one first requested, because "tw-1" was connected to that
        // account.
        assertEquals("SUCCESS " + token, end.get());
        assertEquals(token, AimingLinkAuth.getLinkAuthToken(a));

        // Cleared so the wait below sees a new callback, not the earlier SUCCESS.
        end.set(null);
        openRestore(a, end).findViewById(R.id.linklib_fragment_dialog_restore_close_button).performClick();
        Host.idleUntil(() -> end.get() != null);
        // Closing reports CANCELED together with the token now stored, which is the restored one.
        assertEquals("CANCELED " + token, end.get());

        // The restored account's connect UI shows Twitter connected from the server's list; closeUi with both UIs
        // open tells both listeners, and both UIs open again
        AtomicInteger connectEnded = new AtomicInteger();
        connect = openConnect(a, connectEnded);
        assertEquals(a.getString(R.string.linklib_connected), text(connect, TW_INFO));
        assertEquals(a.getString(R.string.linklib_not_connected), text(connect, FB_INFO));
        end.set(null);
        openRestore(a, end);
        AimingLinkAuth.closeUi();
        // closeUi ends both UIs asynchronously; the counter started at 0, so 1 means the connect
        // listener was told exactly once.
        Host.idleUntil(() -> connectEnded.get() == 1 && end.get() != null && ConnectDialogFragment.instance == null);
        assertEquals("CANCELED " + token, end.get());
        assertNull(RestoreDialogFragment.current);
        // Both open again, so closeUi left neither ConnectDialogFragment.instance nor
        // RestoreDialogFragment.current set.
        assertTrue(openConnect(a, connectEnded).isShowing());
        assertTrue(openRestore(a, end).isShowing());
        AimingLinkAuth.closeUi();

        // The game's activity is destroyed with the restore UI open: the listener is told, and the UI opens again
        Host.idleUntil(() -> RestoreDialogFragment.current == null);
        // A separate activity, so destroying it leaves `a` usable for the reopen check at the end.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        end.set(null);
        openRestore(game.get(), end);
        game.pause().stop().destroy();
        Host.idleUntil(() -> end.get() != null);
        assertEquals("CANCELED " + token, end.get());
        assertTrue(openRestore(a, end).isShowing());
        AimingLinkAuth.closeUi();
    }

    private static Dialog openRestore(Activity a, AtomicReference<String> end) throws InterruptedException {
        AimingLinkAuth.restoreLinkAuthToken(a, (result, token) -> end.set(result + " " + token));
        // The fragment builds its dialog after being shown, so the dialog is awaited before it is
        // returned.
        Host.idleUntil(() -> RestoreDialogFragment.current.getDialog() != null);
        return RestoreDialogFragment.current.getDialog();
    }

    private static Intent twitter(String token) {
        // Each account differs only by token and secret ("tw-1" gives "secret-tw-1"); name and
        // user id 42 are the same every time, yet "tw-nobody" finds no account.
        return new Intent().putExtra(TwitterAuthClient.EXTRA_TOKEN, token).putExtra(TwitterAuthClient.EXTRA_SECRET, "secret-" + token)
                .putExtra(TwitterAuthClient.EXTRA_USER_NAME, "player").putExtra(TwitterAuthClient.EXTRA_USER_ID, 42L);
    }
}
