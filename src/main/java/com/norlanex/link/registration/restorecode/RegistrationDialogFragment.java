/*
 * Hosts the email registration screen as a full-screen, untitled dialog with a transparent
 * background, and passes its views to a RegistrationController. One instance is shared through a
 * static field. On dismissal the listener's onEndUi is called and the field is cleared, so the
 * next request gets a new fragment.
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
import android.widget.EditText;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkLogger;

public class RegistrationDialogFragment extends DialogFragment {

    /**
     * Cleared only in onDismiss, and only while it still points at this fragment.
     */
    private static RegistrationDialogFragment instance = null;

    private AimingLinkAuth.BackupLinkAccountListener listener;

    private final String tag = "LinkLib_Dialog";

    public void setListener(AimingLinkAuth.BackupLinkAccountListener listener) {
        this.listener = listener;
    }

    public static RegistrationDialogFragment getInstance() {
        if (instance == null) {
            instance = new RegistrationDialogFragment();
        }
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AimingLinkLogger.info(tag, "Initialize RegistrationDialogFragment.");
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.linklib_dialog_registration);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The controller throws NullPointerException if the layout lacks the email field or the
        // register button, so a layout change can make this fail.
        new RegistrationController(
                dialog,
                (EditText) dialog.findViewById(R.id.linklib_dialog_register_mail_edit),
                (Button) dialog.findViewById(R.id.linklib_dialog_register_button),
                (Button) dialog.findViewById(R.id.linklib_register_dialog_cancel_button)
        );
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AimingLinkLogger.info(tag, "Dismiss RegistrationDialogFragment.");
        try {
            super.onDismiss(dialog);
            // Runs after super.onDismiss; if no listener was set, the call throws and the catch
            // only logs it.
            listener.onEndUi();
        } catch (Exception e) {
            AimingLinkLogger.error(tag, "=>ConnectDialogFragment.onDismiss(): Exception occurred!" + e.getMessage());
        } finally {
            // Done in finally so the reset happens whatever the listener does.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
