/*
 * Hosts the restore screen, where the email and passcode are entered, as a full-screen, untitled
 * dialog with a transparent background, and wires it to a RestoreCodeProviderUi. Unlike the other
 * dialogs, it keeps that controller in a field. On dismissal it uses the controller to report the
 * restore result and the current auth token to its listener before closing. One instance is shared
 * through a static field until it is dismissed.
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

public class RestoreDialogFragment extends DialogFragment {

    private static RestoreDialogFragment instance;

    /**
     * Set in onCreateDialog; onDismiss reads the restore outcome from it.
     */
    protected RestoreCodeProviderUi restoreController;

    private AimingLinkAuth.RestoreLinkAccountListener listener;

    private final String tag = "LinkLib_Dialog";

    public void setListener(AimingLinkAuth.RestoreLinkAccountListener listener) {
        this.listener = listener;
    }

    public static RestoreDialogFragment getInstance() {
        if (instance == null) {
            instance = new RestoreDialogFragment();
        }
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AimingLinkLogger.info(tag, "Initialize RegistrationDialogFragment.");
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.linklib_dialog_restore_code);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        restoreController = new RestoreCodeProviderUi(
                dialog,
                (EditText) dialog.findViewById(R.id.linklib_dialog_restore_email_text),
                (EditText) dialog.findViewById(R.id.linklib_dialog_restore_passcode_text),
                (Button) dialog.findViewById(R.id.linklib_restore_dialog_migrate_button),
                (Button) dialog.findViewById(R.id.linklib_restore_dialog_cancel_button)
        );
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AimingLinkLogger.info(tag, "Dismiss RegistrationDialogFragment.");
        try {
            if (listener != null) {
                // The listener is told first, with the token read at dismissal rather than when
                // the dialog opened; a null listener skips the call.
                listener.onEndUi(restoreController.getRestoreResult(), AimingLinkAuth.getLinkAuthToken(getActivity()));
            }
            super.onDismiss(dialog);
        } catch (Exception e) {
            // Any failure, including one from the listener, is logged and swallowed, so
            // super.onDismiss is skipped when the listener throws.
            AimingLinkLogger.error(tag, "=>ConnectDialogFragment.onDismiss(): Exception occurred!" + e.getMessage());
        } finally {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
