/*
 * Drives the dialog for a user who has already registered: it shows the stored email and wires
 * three buttons. Deregister and regenerate each read the current auth token, build a client and
 * ask for confirmation. Only on confirm do they show a progress dialog and send the request. The
 * Retrofit callback then closes that progress dialog and shows either a success alert or a mapped
 * error message. A successful deregister also closes the owning dialog, while a successful
 * regenerate keeps it open and shows the new code. All messages appear on the dialog's owner
 * activity.
 */
package com.norlanex.link.registration.restorecode;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.DialogHelper;
import com.norlanex.link.registration.AimingLinkRegistration;
import com.norlanex.link.registration.AimingLinkRegistrationErrors;
import com.norlanex.link.registration.api.RegistrationApiProvider;
import com.norlanex.link.registration.client.RegistrationClient;
import com.norlanex.link.registration.model.RegistrationResponse;
import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegenerateController {

    private Dialog dialog;

    private Button deregisterButton;

    private Button regenerateButton;

    private TextView emailView;

    private Button closeButton;

    public Dialog getDialog() {
        return dialog;
    }

    public Button getDeregisterButton() {
        return deregisterButton;
    }

    public Button getRegenerateButton() {
        return regenerateButton;
    }

    public TextView getEmailView() {
        return emailView;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    /**
     * Set by showDeregisterProgress just before the delete request is sent, and dismissed by its
     * callback; the callback depends on it being non-null, so the request is only sent after
     * progress is shown.
     */
    protected ProgressDialog deregisterProgressDialog;

    /**
     * Paired with the regenerate request in the same way.
     */
    protected ProgressDialog regenerateProgressDialog;

    /**
     * No view is null-checked, so each must be non-null or binding throws NullPointerException
     * here.
     */
    public RegenerateController(Dialog dialog, Button deregisterBtn, Button regenerateBtn, Button closeBtn, TextView emailView) {

        this.dialog = dialog;
        this.deregisterButton = deregisterBtn;
        this.regenerateButton = regenerateBtn;
        this.emailView = emailView;
        this.closeButton = closeBtn;

        // The email is read once, from a static field of the registration class; later changes to
        // that field do not update this view.
        getEmailView().setText(AimingLinkRegistration.email);
        getDeregisterButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deregister();
            }
        });
        getRegenerateButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                regenerate();
            }
        });
        getCloseButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
    }

    protected void deregister() {
        // The token is read when the button is tapped, before the confirm dialog appears, and is
        // captured for the request.
        String linkAuthToken = AimingLinkAuth.getLinkAuthToken(dialog.getOwnerActivity());
        RegistrationClient client = new RegistrationClient(
                RegistrationApiProvider.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl())
        );

        // Nothing is sent until the user confirms; onCancel is empty, so cancelling leaves this
        // dialog as it was.
        DialogHelper.ConfirmListener listener = createDeregisterListener(linkAuthToken, client);

        DialogHelper.showConfirmDialogFromResource(
                dialog.getOwnerActivity(),
                R.string.linklib_deregistration_confirm_title,
                R.string.linklib_deregistration_confirm,
                R.string.linklib_deregistration_button,
                R.string.linklib_cancel,
                listener);
    }

    /**
     * On confirm, progress is shown before delete is called, so the callback always finds a
     * progress dialog to dismiss.
     */
    protected DialogHelper.ConfirmListener createDeregisterListener(final String linkAuthToken, final RegistrationClient client) {
        return new DialogHelper.ConfirmListener() {

            @Override
            public void onConfirm() {
                showDeregisterProgress();
                client.delete(linkAuthToken, createDeregisterCallback());
            }

            @Override
            public void onCancel() {

            }
        };
    }

    protected Callback<JsonObject> createDeregisterCallback() {
        return new Callback<JsonObject>() {

            @Override
            public void success(JsonObject jsonObject, Response response) {
                // Progress is closed first on both paths, so it does not stay on screen behind the
                // result alert.
                deregisterProgressDialog.dismiss();
                DialogHelper.showAlertDialog(
                        dialog.getOwnerActivity(),
                        dialog.getOwnerActivity().getString(R.string.linklib_deregistration_success_title),
                        dialog.getOwnerActivity().getString(R.string.linklib_deregistration_success));
                // Closing this dialog after a successful delete ends the flow; the success alert
                // stays on the owner activity.
                dialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                deregisterProgressDialog.dismiss();
                showError(error);
            }
        };
    }

    /**
     * Same shape as deregister, but confirming sends a regenerate request.
     */
    protected void regenerate() {
        String linkAuthToken = AimingLinkAuth.getLinkAuthToken(dialog.getOwnerActivity());
        RegistrationClient client = new RegistrationClient(
                RegistrationApiProvider.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl())
        );

        DialogHelper.ConfirmListener listener = createRegenerateListener(linkAuthToken, client);

        DialogHelper.showConfirmDialogFromResource(
                dialog.getOwnerActivity(),
                R.string.linklib_regenerate_confirm_title,
                R.string.linklib_regenerate_confirm,
                R.string.linklib_regenerate_button,
                R.string.linklib_cancel,
                listener);
    }

    protected DialogHelper.ConfirmListener createRegenerateListener(final String linkAuthToken, final RegistrationClient client) {
        return new DialogHelper.ConfirmListener() {

            @Override
            public void onConfirm() {
                showRegenerateProgress();
                client.regenerate(linkAuthToken, createRegenerateCallback());
            }

            @Override
            public void onCancel() {

            }
        };
    }

    protected Callback<RegistrationResponse> createRegenerateCallback() {
        return new Callback<RegistrationResponse>() {

            @Override
            public void success(RegistrationResponse registration, Response response) {
                regenerateProgressDialog.dismiss();
                // The success string is a format pattern that takes the new code as its argument;
                // registration uses the same pattern.
                String message = String.format(dialog.getOwnerActivity().getString(R.string.linklib_registration_success), registration.getCode());
                // This dialog stays open after regeneration, unlike after deregistration.
                DialogHelper.showAlertDialog(
                        dialog.getOwnerActivity(),
                        dialog.getOwnerActivity().getString(R.string.linklib_regenerate_success_title),
                        message);
            }

            @Override
            public void failure(RetrofitError error) {
                regenerateProgressDialog.dismiss();
                showError(error);
            }
        };
    }

    /**
     * Maps the Retrofit error to a localized message, shows it in an untitled alert, and logs it
     * together with the full error.
     */
    private void showError(RetrofitError error) {
        Activity activity = dialog.getOwnerActivity();
        String message = AimingLinkRegistrationErrors.RegistrationError.fromRetrofitError(error).getMessage(activity);
        DialogHelper.showAlertDialog(activity, null, message);
        AimingLinkLogger.error("RegenerateProviderUi", message, error);
    }

    private void showRegenerateProgress() {
        Activity activity = dialog.getOwnerActivity();
        // ProgressDialog.show creates and displays the dialog in one step; the reference is kept
        // so the callback can dismiss it.
        regenerateProgressDialog = ProgressDialog.show(activity,
                activity.getString(R.string.linklib_regenerate_progress_title),
                activity.getString(R.string.linklib_regenerate_progress));
    }

    private void showDeregisterProgress() {
        Activity activity = dialog.getOwnerActivity();
        deregisterProgressDialog = ProgressDialog.show(activity,
                activity.getString(R.string.linklib_deregistration_progress_title),
                activity.getString(R.string.linklib_deregistration_progress));
    }

}
