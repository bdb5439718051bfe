/*
 * Runs the email registration dialog. Tapping register first checks that the field holds non-blank
 * text. It then reads the token and the trimmed email, and asks the user to confirm with that
 * email in the message. Only on confirm does it show progress and send the request. The callback
 * closes progress and then either shows the issued code and closes the dialog, or shows a mapped
 * error and leaves the dialog open for another try.
 */
package com.norlanex.link.registration.restorecode;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.DialogHelper;
import com.norlanex.link.common.TextHelper;
import com.norlanex.link.registration.AimingLinkRegistrationErrors;
import com.norlanex.link.registration.api.RegistrationApiProvider;
import com.norlanex.link.registration.client.RegistrationClient;
import com.norlanex.link.registration.model.RegistrationResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationController implements AimingLinkRegistrationErrors {

    protected Dialog dialog;

    protected EditText emailEdit;

    protected Button registerButton;

    protected Button cancelButton;

    /**
     * Set by showProgress right before the request goes out, and dismissed in both callback
     * branches.
     */
    protected ProgressDialog progressDialog;

    public Dialog getDialog() {
        return dialog;
    }

    public EditText getEmailEdit() {
        return emailEdit;
    }

    public Button getRegisterButton() {
        return registerButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    /**
     * The dialog, email field and register button are checked for null, but cancelButton is not,
     * so a null one fails with a plain NullPointerException when its listener is set below.
     */
    public RegistrationController(Dialog dialog, EditText emailEditText, Button registerButton, Button cancelButton) {
        if (dialog == null) {
            throw new NullPointerException("dialog require not null.");
        }
        if (emailEditText == null) {
            throw new NullPointerException("mailEditText require not null.");
        }
        if (registerButton == null) {
            throw new NullPointerException("registerButton require not null.");
        }
        this.dialog = dialog;
        this.emailEdit = emailEditText;
        this.registerButton = registerButton;
        this.cancelButton = cancelButton;

        getRegisterButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
    }

    /**
     * The progress dialog is built on the owner activity while its strings come from the activity
     * passed in; in submit these are the same object.
     */
    private void showProgress(Activity activity) {
        progressDialog = ProgressDialog.show(dialog.getOwnerActivity(),
                activity.getString(R.string.linklib_registration_progress_title),
                activity.getString(R.string.linklib_registration_progress));
    }

    private void submit() {
        // Blank input returns silently: no message is shown and no request is made.
        if (!isEmailFilled()) {
            return;
        }
        final RegistrationClient client = new RegistrationClient(
                RegistrationApiProvider.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl()));
        // The token is read at tap time and, like the email, is captured by the confirm listener.
        final String linkAuthToken = AimingLinkAuth.getLinkAuthToken(dialog.getOwnerActivity());
        // Because of trimming, surrounding spaces are neither sent nor shown in the confirm
        // message.
        final String email = emailEdit.getText().toString().trim();

        DialogHelper.ConfirmListener listener = new DialogHelper.ConfirmListener() {
            @Override
            public void onConfirm() {
                showProgress(dialog.getOwnerActivity());
                // Progress is shown before register is called, so progressDialog is set by the
                // time the callback runs.
                client.register(linkAuthToken, email, createRegisterCallback());
            }

            @Override
            public void onCancel() {

            }
        };
        // The confirm string is a format pattern whose argument is the trimmed email.
        String message = String.format(dialog.getOwnerActivity().getString(R.string.linklib_registration_confirm), email);
        DialogHelper.showConfirmDialog(dialog.getOwnerActivity(),
                R.string.linklib_registration_confirm_title,
                message,
                R.string.linklib_registration_register_button,
                R.string.linklib_cancel, listener
        );
    }

    private Callback<RegistrationResponse> createRegisterCallback() {
        return new Callback<RegistrationResponse>() {
            @Override
            public void success(RegistrationResponse registration, Response response) {
                progressDialog.dismiss();
                AimingLinkLogger.info("RegistrationProviderUi", "New restore code issued.");
                String message = formatSuccessMessage(registration.getCode());
                DialogHelper.showAlertDialog(dialog.getOwnerActivity(), dialog.getOwnerActivity().getString(R.string.linklib_registration_success_title), message);
                // Only success closes the registration dialog; failure leaves it open with the
                // typed email still in place.
                getDialog().dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                progressDialog.dismiss();
                showError(error);
            }
        };
    }

    /**
     * Fills the success pattern with the code from the reply; regeneration uses the same pattern.
     */
    private String formatSuccessMessage(String code) {
        return String.format(dialog.getOwnerActivity().getString(R.string.linklib_registration_success), code);
    }

    /**
     * Maps the error the same way as the regenerate dialog: a localized message in an untitled
     * alert, plus a log entry with the full error.
     */
    private void showError(RetrofitError error) {
        Activity activity = dialog.getOwnerActivity();
        String message = AimingLinkRegistrationErrors.RegistrationError.fromRetrofitError(error).getMessage(activity);
        DialogHelper.showAlertDialog(activity, null, message);
        AimingLinkLogger.error("RegistrationProviderUi", message, error);
    }

    protected boolean isEmailFilled() {
        // A field of only spaces counts as empty, as it would be sent as an empty string.
        return TextHelper.isNotBlank(getEmailEdit().getText().toString());
    }

}
