/*
 * Shows a progress spinner while registration data is fetched. Creating the fragment's dialog also
 * builds and shows a separate ProgressDialog, and dismissing the fragment closes it. Both the
 * shared instance and the progress dialog live in static fields.
 */
package com.norlanex.link.registration.restorecode;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.norlanex.link.R;
import com.norlanex.link.common.AimingLinkLogger;

public class RegistrationWaitingDialogFragment extends DialogFragment {

    private final String tag = "LinkLib_Dialog";
    private static RegistrationWaitingDialogFragment instance = null;
    private static ProgressDialog progressDialog = null;

    public static RegistrationWaitingDialogFragment getInstance() {

        if (instance == null) {
            instance = new RegistrationWaitingDialogFragment();
        }
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AimingLinkLogger.info(tag, "RegistrationWaitingDialogFragment");

        final Activity activity = getActivity();

        Dialog dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The fragment's own dialog has no content set; the visible progress comes from the
        // separate ProgressDialog.
        dialog.setCanceledOnTouchOutside(false);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.linklib_registration_fetch_progress_title));
        progressDialog.setMessage(activity.getString(R.string.linklib_registration_fetch_progress));
        progressDialog.show();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
        if (instance == this) instance = null;
        // Dismisses the spinner built in onCreateDialog, so the fragment must have created its
        // dialog before it is dismissed.
        progressDialog.dismiss();
    }

}
