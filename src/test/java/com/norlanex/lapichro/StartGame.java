package com.norlanex.lapichro;

import android.app.Dialog;
import android.widget.TextView;

import com.norlanex.Host;
import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.dialog.ConnectDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The start example, not a test (surefire's default run leaves it out): the game's activity on
 * Robolectric with the link server stand-in, and the part the game's scripts play. It asserts
 * nothing and prints what came back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void run() throws Exception {
        MainActivity activity = Host.startGame();

        // A token must exist first, because connecting without one throws IllegalStateException.
        String token = Host.requestToken(activity);

        AimingLinkAuth.connectLinkAuthToken(activity, () -> System.out.println("Connect UI closed"));
        // The connect dialog appears only after the main looper runs.
        Host.idleUntil(() -> ConnectDialogFragment.instance.getDialog() != null);
        Dialog dialog = ConnectDialogFragment.instance.getDialog();
        // The status rows fill in only after the server answers, and the Facebook row stands for
        // all three.
        Host.idleUntil(() -> !text(dialog, R.id.linklib_fragment_dialog_connect_facebook_info).isEmpty());
        System.out.println("Connect UI:");
        System.out.println("  Facebook: " + text(dialog, R.id.linklib_fragment_dialog_connect_facebook_info));
        System.out.println("  Twitter:  " + text(dialog, R.id.linklib_fragment_dialog_connect_twitter_info));
        System.out.println("  Google:   " + text(dialog, R.id.linklib_fragment_dialog_connect_google_info));
        // Closes the connect UI; its close callback prints the line given above.
        AimingLinkAuth.closeUi();

        AtomicReference<Boolean> connected = new AtomicReference<>();
        // The answer arrives on the main looper and stays null until then.
        AimingLinkAuth.isConnectedProvider(activity, connected::set);
        Host.idleUntil(() -> connected.get() != null);
        System.out.println("Link auth token: " + token);
        System.out.println("Connected to a provider: " + connected.get());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
