/*
 * Confirming checks that both fields are filled and asks for a second confirmation. Only then does
 * it send the stored link auth token, with the trimmed email and passcode, to a registration
 * client while a progress dialog shows. On success the returned token is saved and the dialog
 * closes. On failure an alert appears and the dialog stays open. restoreResult starts as CANCELED
 * and changes only on those callback paths.
 */
package com.norlanex.link.registration.restorecode;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.AimingLinkAuth.RestoreResult;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.DialogHelper;
import com.norlanex.link.registration.AimingLinkRegistrationErrors;
import com.norlanex.link.registration.api.RegistrationApiProvider;
import com.norlanex.link.registration.client.RegistrationClient;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Dialog controller for restoring an account from email and passcode; the outcome is read back
 * through getRestoreResult after the dialog closes.
 */
public class RestoreCodeProviderUi implements AimingLinkRegistrationErrors {

	private Dialog dialog;
	private EditText emailField;
	private EditText passcodeField;
	private Button confirmButton;
	private Button cancelButton;

	/**
	 * Outcome for callers: it stays CANCELED unless a restore response arrives, and then becomes
	 * SUCCESS or ERROR_DISK.
	 */
	private RestoreResult restoreResult;

	private ProgressDialog progressDialog;

	public Dialog getDialog() {
		return dialog;
	}

	public EditText getEmailField() {
		return emailField;
	}

	public EditText getPasscodeField() {
		return passcodeField;
	}

	public Button getConfirmButton() {
		return confirmButton;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	public RestoreResult getRestoreResult() {
		return restoreResult;
	}

	public RestoreCodeProviderUi(Dialog dialog, EditText emailField, EditText passcodeField,
								 Button confirmButton, Button cancelButton) {
		super();
		this.dialog = dialog;
		this.emailField = emailField;
		this.passcodeField = passcodeField;
		this.confirmButton = confirmButton;
		this.cancelButton = cancelButton;

		// no restore has happened yet
		this.restoreResult = RestoreResult.CANCELED;

		getConfirmButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmRestore();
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
	 * Empty input silently does nothing, and the network call starts only after the user accepts
	 * the confirmation dialog.
	 */
	protected void confirmRestore() {
		if (!isInputFilled()) {
			return;
		}

		// A fresh client is built on each confirm, using whatever link base URL is current at that
		// moment.
		final RegistrationClient client = new RegistrationClient(
				RegistrationApiProvider.getService(AimingLinkGlobal
						.getInstance().getLinkBaseUrl()));

		final DialogHelper.ConfirmListener confirmListener = new DialogHelper.ConfirmListener() {

			@Override
			public void onConfirm() {
				// Token and inputs are read when the confirmation is accepted, not when the
				// confirm button was first pressed.
				String linkAuthToken = AimingLinkAuth
						.getLinkAuthToken(dialog.getOwnerActivity());
				String email = emailField.getText().toString().trim();
				String passcode = passcodeField.getText().toString().trim();

				// The progress dialog has to exist before the request, because both callback
				// branches dismiss it through the field.
				showProgress();

				client.restore(linkAuthToken, email, passcode,
						createRestoreCallback());
			}

			@Override
			public void onCancel() {
				restoreResult = RestoreResult.CANCELED;
			}
		};

		DialogHelper.showConfirmDialogFromResource(dialog.getOwnerActivity(),
				R.string.linklib_restore_code_confirm_title,
				R.string.linklib_restore_code_confirm,
				R.string.linklib_ok,
				R.string.linklib_cancel,
				confirmListener);
	}

	protected Callback<LinkAuthToken> createRestoreCallback() {
		// The owner activity is captured once, so the token is stored against the same activity
		// the dialog belonged to.
		final Activity activity = dialog.getOwnerActivity();
		return new Callback<LinkAuthToken>() {

			@Override
			public void success(LinkAuthToken token, Response response) {
				progressDialog.dismiss();

				try {
					// Saving the token can throw IOException, which turns the outcome into
					// ERROR_DISK instead of SUCCESS, and the dialog still closes.
					AimingLinkAuth.setLinkAuthToken(activity,
							token.getToken());
					restoreResult = RestoreResult.SUCCESS;
				} catch (IOException e) {
					restoreResult = RestoreResult.ERROR_DISK;
				}
				getDialog().dismiss();
			}

			@Override
			public void failure(RetrofitError error) {
				// On failure restoreResult is left as it was and the main dialog stays open, so
				// the user can edit the fields and confirm again.
				progressDialog.dismiss();
				showError(error);
			}
		};
	}

	/**
	 * Turns the Retrofit error into a registration error message from the owner activity's
	 * resources, shows it in an alert with no title, and logs it together with the error.
	 */
	protected void showError(RetrofitError error) {
		Activity activity = dialog.getOwnerActivity();
		String errorMessage = AimingLinkRegistrationErrors.RegistrationError.fromRetrofitError(error).getMessage(
				activity);

		DialogHelper.showAlertDialog(activity, null, errorMessage);

		AimingLinkLogger.error("RestoreCodeProviderUi", errorMessage, error);
	}

	/**
	 * Each call replaces the stored progress dialog reference, which the restore callback later
	 * dismisses.
	 */
	protected void showProgress() {
		Activity activity = getDialog().getOwnerActivity();
		progressDialog = ProgressDialog.show(activity,
				activity.getString(R.string.linklib_restore_progress_title),
				activity.getString(R.string.linklib_restore_progress));
	}

	/**
	 * Returns false when the email is empty or the passcode is empty; a field holding only spaces
	 * still counts as filled.
	 */
	protected boolean isInputFilled() {
		boolean result = true;

		if (TextUtils.isEmpty(getEmailField().getText())) {
			result = false;
		} else if (TextUtils.isEmpty(getPasscodeField().getText())) {
			result = false;
		}

		return result;
	}
}
