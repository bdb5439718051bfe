/*
 * Runs the account backup and restore flows and the check for a registered email. For backup,
 * registrationEntry checks the link auth token and stores the listener. startRegistration then
 * fetches the registration record behind a waiting dialog and saves its email in the static field.
 * proceedWithEmail opens the entry dialog when that email is empty, or the regenerate dialog
 * otherwise. Restore only stores its listener and opens the restore dialog. The listeners and
 * email are static, so each new call replaces what an earlier call stored.
 */
package com.norlanex.link.registration;

import android.app.Activity;
import android.text.TextUtils;

import com.norlanex.link.AimingLink;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.DialogHelper;
import com.norlanex.link.common.request.ErrorResponse;
import com.norlanex.link.registration.api.RegistrationApiProvider;
import com.norlanex.link.registration.client.RegistrationClient;
import com.norlanex.link.registration.model.RegistrationResponse;
import com.norlanex.link.registration.restorecode.RegenerateDialogFragment;
import com.norlanex.link.registration.restorecode.RegistrationDialogFragment;
import com.norlanex.link.registration.restorecode.RegistrationWaitingDialogFragment;
import com.norlanex.link.registration.restorecode.RestoreDialogFragment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * AimingLink注册类
 */
public class AimingLinkRegistration implements AimingLinkRegistrationErrors {
	/**
	 * Set by registrationEntry before startRegistration runs; it is passed to the entry and
	 * regenerate dialogs and gets onEndUi after a failed fetch.
	 */
	private static AimingLinkAuth.BackupLinkAccountListener mBackupListener = null;
	private static AimingLinkAuth.RestoreLinkAccountListener mRestoreListener = null;

	/** 注册电子邮件 */
	public static String email;

	/**
	 * AimingLink注册处理
	 * @param activity 用于显示对话框的活动
	 * @param listener 从AimingLink接收数据时的回调
	 * @throws IllegalStateException LinkAuthToken为空时抛出
	 */
	public static void registrationEntry(final Activity activity, AimingLinkAuth.BackupLinkAccountListener listener) throws IllegalStateException {
		AimingLinkLogger.logMethodName();
		String linkAuthToken = AimingLinkAuth.getLinkAuthToken(activity);
		// TextUtils.isEmpty is true for both null and "", so either value throws before any
		// request is made.
		if(TextUtils.isEmpty(linkAuthToken)) {
			throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
		}
		mBackupListener = listener;
		startRegistration(activity);
	}

	/**
	 * AimingLink恢复注册处理
	 * @param activity 用于显示对话框的活动
	 * @param listener 从AimingLink接收数据时的回调
	 */
	public static void restoreEntry(final Activity activity, AimingLinkAuth.RestoreLinkAccountListener listener) throws IllegalStateException {
		AimingLinkLogger.logMethodName();
		// Unlike registrationEntry, no token check happens here; the listener must be stored
		// before showRestoreDialog reads it.
		mRestoreListener = listener;
		showRestoreDialog(activity);
	}

	/**
	 * 将电子邮件设置到AimingLink是否已注册
	 * @param activity 用于获取LinkAuthToken的活动
	 * @param listener 从AimingLink接收数据时的回调
	 * @throws IllegalStateException LinkAuthToken为空时抛出
	 */
	public static void isEmailRegistered(Activity activity,
			final AimingLinkAuth.IsEmailRegisteredListener listener) throws IllegalStateException {
		AimingLinkLogger.logMethodName();
		String linkAuthToken = AimingLinkAuth.getLinkAuthToken(activity);
		if(TextUtils.isEmpty(linkAuthToken)) {
			throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
		}
		RegistrationClient client = new RegistrationClient(
				RegistrationApiProvider.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl()));

		// The callback runs once the request finishes, so isEmailRegistered returns before the
		// listener is called.
		client.fetch(linkAuthToken, new Callback() {
			@Override
			public void success(Object o, Response response) {
				RegistrationResponse lr = (RegistrationResponse) o;
				String res = "";
				// A null or empty email is reported as "", so callers read "" as no registered
				// email.
				if (!TextUtils.isEmpty(lr.getEmail())) {
					res = lr.getEmail();
				}
				listener.onSuccess(res);
			}
			@Override
			public void failure(RetrofitError error) {
				String msg = "";
				ErrorResponse r = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
				try{
					RegistrationError re = RegistrationError.fromRetrofitError(error);
					// Uses the matched entry's status and errorCode; for example, a 409 from
					// /auth/registration with content "auth/already_code_generated" yields "http
					// status:409" and that code.
					msg = String.format("isEmailRegisterd fail!\nhttp status:%d\nserver message:%s", re.getStatusCode(), re.getErrorCode());
				}catch(IllegalArgumentException iae){
					// Reached only if fromRetrofitError throws IllegalArgumentException; the raw
					// error content is reported instead.
					msg = "Unknown error. response body:" + r.getErrorContent();
				}
				listener.onFailure(msg);
			}
		});

	}

	private static void startRegistration(final Activity activity) {
		// 请求材料
		String linkAuthToken = AimingLinkAuth.getLinkAuthToken(activity);
		RegistrationClient client = new RegistrationClient(
				RegistrationApiProvider.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl()));

		// Shown before the request and dismissed in both callbacks, so it stays up only while the
		// fetch is pending.
		final RegistrationWaitingDialogFragment waitingDialog = RegistrationWaitingDialogFragment.getInstance();
		waitingDialog.show(activity.getFragmentManager(), "dialog");

		client.fetch(linkAuthToken, new Callback() {
			@Override
			public void success(Object o, Response response) {
				RegistrationResponse lr = (RegistrationResponse) o;
				AimingLinkLogger.info("registration", lr.toString());

				// Must be stored before proceedWithEmail, which branches on this static field
				// rather than on a parameter.
				email = lr.getEmail();
				waitingDialog.dismiss();
				proceedWithEmail(activity);
			}

			@Override
			public void failure(RetrofitError error) {
				// The failure is mapped to an entry whose string resource becomes the alert text;
				// for example, a failure with no HTTP response maps to NETWORK_ERROR.
				RegistrationError re = RegistrationError.fromRetrofitError(error);
				String msg = re.getMessage(activity);
				AimingLinkLogger.error("Registration", msg, error);
				waitingDialog.dismiss();
				DialogHelper.showAlertDialogWithCallback(activity, null, msg, new DialogHelper.AlertListener() {
					@Override
					public void onDismiss() {
						// onEndUi fires only after the user dismisses the alert, which tells the
						// caller the flow's UI has ended.
						mBackupListener.onEndUi();
					}
				});
			}
		});

	}

	private static void proceedWithEmail(Activity activity) {
		// 未注册电子邮件时显示输入对话框，否则显示确认对话框
		if(TextUtils.isEmpty(email)) {
			showEmailEntry(activity);
		}else{
			showEmailConfirm(activity);
		}
	}

	/**
	 * 显示电子邮件条目对话框
	 * @param activity
	 */
	private static void showEmailEntry(Activity activity) {
		RegistrationDialogFragment registrationDialog = RegistrationDialogFragment.getInstance();
		// The request code distinguishes this dialog from the restore and regenerate dialogs,
		// which use RC_PASSCODE_UI and RC_REGENERATION_UI.
		registrationDialog.setTargetFragment(null, AimingLink.RC_REGISTRATION_UI);
		registrationDialog.setListener(mBackupListener);
		registrationDialog.show(activity.getFragmentManager(), "dialog");
	}

	private static void showRestoreDialog(Activity activity) {
		RestoreDialogFragment restoreDialog = RestoreDialogFragment.getInstance();
		restoreDialog.setTargetFragment(null, AimingLink.RC_PASSCODE_UI);
		restoreDialog.setListener(mRestoreListener);
		restoreDialog.show(activity.getFragmentManager(), "dialog");
	}

	/**
	 * 显示电子邮件条目确认对话框
	 * @param activity
	 */
	private static void showEmailConfirm(Activity activity) {
		RegenerateDialogFragment regenerateDialog = RegenerateDialogFragment.getInstance();
		// The regenerate dialog gets the same backup listener as the entry dialog, so both paths
		// report to one caller.
		regenerateDialog.setTargetFragment(null, AimingLink.RC_REGENERATION_UI);
		regenerateDialog.setListener(mBackupListener);
		regenerateDialog.show(activity.getFragmentManager(), "dialog");
	}
}
