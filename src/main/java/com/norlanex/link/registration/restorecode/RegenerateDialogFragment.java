/*
 * Hosts the regenerate screen as a full-screen, untitled dialog with a transparent background, and
 * hands its views to a RegenerateController. One shared instance is kept in a static field until
 * the fragment is dismissed. At that point the listener's onEndUi is called and the field is
 * cleared.
 */
package com.norlanex.link.registration.restorecode;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkLogger;

public class RegenerateDialogFragment extends DialogFragment {

    /**
     * Shared by all getInstance callers, and reset only by onDismiss of this same instance.
     */
    private static RegenerateDialogFragment instance;

    private AimingLinkAuth.BackupLinkAccountListener listener;

    public void setListener(AimingLinkAuth.BackupLinkAccountListener listener) {
        this.listener = listener;
    }

    public static RegenerateDialogFragment getInstance() {
        if (instance == null) {
            instance = new RegenerateDialogFragment();
        }
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AimingLinkLogger.info("RegenerateDialogFragment", "Initialize RegistrationDialogFragment.");
        Dialog dialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView, which is why the title is removed
        // first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.linklib_dialog_regenerate);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The controller is not stored; the click listeners it registers keep it reachable while
        // the dialog exists.
        new RegenerateController(
                dialog,
                (Button) dialog.findViewById(R.id.linklib_dialog_deregistration_button),
                (Button) dialog.findViewById(R.id.linklib_dialog_regenerate_button),
                (Button) dialog.findViewById(R.id.linklib_dialog_regenerate_close_button),
                (TextView) dialog.findViewById(R.id.linklib_regenerate_email_textView)
        );
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AimingLinkLogger.info("RegenerateDialogFragment", "Dismiss RegenerateDialog.");
        try {
            super.onDismiss(dialog);
            // If setListener was never called, this throws NullPointerException, which the catch
            // below logs.
            listener.onEndUi();
        } catch (Exception e) {
            AimingLinkLogger.error("RegenerateDialogFragment", "=>RegenerateDialogFragment.onDismiss(): Exception occurred!" + e.getMessage());
        } finally {
            // The finally block clears the shared instance even when dismissal or the listener
            // throws, so the next getInstance builds a fresh fragment; the check stops an old
            // fragment from clearing a newer one.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
