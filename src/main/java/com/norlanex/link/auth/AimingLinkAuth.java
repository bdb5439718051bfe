package com.norlanex.link.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.norlanex.link.AimingLink;
import com.norlanex.link.R;
import com.norlanex.link.auth.account.AccountDeleter;
import com.norlanex.link.auth.account.LinkAuthTokenFetcher;
import com.norlanex.link.auth.api.AuthAPIsServiceFactory;
import com.norlanex.link.auth.dialog.ConnectDialogFragment;
import com.norlanex.link.auth.dialog.RestoreDialogFragment;
import com.norlanex.link.auth.model.ConnectedProviderList;
import com.norlanex.link.auth.provider.GoogleLoginHandler;
import com.norlanex.link.auth.provider.LoginCallback;
import com.norlanex.link.auth.provider.Provider;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.DialogHelper;
import com.norlanex.link.common.Storage;
import com.norlanex.link.registration.AimingLinkRegistration;
import com.facebook.FacebookSdk;
import com.twitter.sdk.android.Twitter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * User-related operations.
 */
public class AimingLinkAuth {
    /**
     * Only the latest listener is kept; it is needed again when the storage permission result
     * comes back.
     */
    private static AimingLinkAuth.LinkAuthTokenListener tokenListener;

    /**
     * check play service
     *
     * @param activity
     */
    public static void onResume(final Activity activity) {
        AimingLinkLogger.logMethodName();
        // Activate Facebook App Events
        AuthLifecycleHelper.activateApp(activity);
        if (GoogleLoginHandler.isPlayServicesAvailable(activity)) {
            AimingLinkLogger.info("CheckPlayService", "Check play service successfully!");
        } else {
            AimingLinkLogger.info("CheckPlayService", "Check play service failed!");
        }

    }

    /**
     * Deactivate applications
     *
     * @param activity
     */
    public static void onPause(final Activity activity) {
        AimingLinkLogger.logMethodName();
        // Deactivate the app with the AuthProviders
        AuthLifecycleHelper.deactivateApp(activity);
    }

    /**
     * Send back results
     *
     * @param activity    activity
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        result data
     */
    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        AimingLinkLogger.logMethodName();
        AuthLifecycleHelper.forwardActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * request permission
     *
     * @param activity     activity
     * @param requestCode  request code
     * @param permissions  permissions
     * @param grantResults permission request result
     */
    public static void onRequestPermissionsResult(final Activity activity, int requestCode,
                                                  String permissions[],
                                                  int[] grantResults) {
        // Codes 11 and 12 belong to the storage and accounts permission requests; all other codes
        // are ignored.
        switch (requestCode) {
            case 11: // WRITE_EXTERNAL_STORAGE permission request
                // Allow the external storage write permission or not
                String title, message;
                // An empty grantResults array, which happens when the request is cancelled, counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission to allow the external storage WRITE
                    requestLinkAuthToken(activity, tokenListener);
                } else {

                    title = activity.getString(R.string.linklib_no_permission_title);

                    // The rationale flag is false once the user has chosen "don't ask again", so a
                    // different message is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        message = activity.getString(R.string.linklib_error_no_write_external_storage_permission_1);
                    else message = activity.getString(R.string.linklib_error_no_write_external_storage_permission_2);

                    // Report the missing permission to the listener once the dialog is dismissed.
                    DialogHelper.showAlertDialogWithCallback(activity, title, message, new DialogHelper.AlertListener() {
                        @Override
                        public void onDismiss() {
                            // Reads the static listener when the dialog closes, so a
                            // requestLinkAuthToken call in between changes who gets the error; if
                            // no token has been requested yet it is null and no one is told.
                            if (AimingLinkAuth.tokenListener != null) {
                                AimingLinkAuth.tokenListener.onFailure(LinkAuthTokenError.NO_WRITE_EXTERNAL_STORAGE_PERMISSION, "No WRITE_EXTERNAL_STORAGE permission");
                            }
                        }
                    });
                }
                break;

            case 12: // GET_ACCOUNTS permission request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // GoogleLoginHandler.callback must already be set by the login flow, or the
                    // denial branches below throw.
                    GoogleLoginHandler.launchAccountPicker(activity);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)) {
                        GoogleLoginHandler.callback.onError(Provider.GOOGLE.getName(), LoginCallback.LoginStatus.NO_GET_ACCOUNTS_PERMISSION_1, "no GET_ACCOUNTS permission 1");
                    } else {
                        GoogleLoginHandler.callback.onError(Provider.GOOGLE.getName(), LoginCallback.LoginStatus.NO_GET_ACCOUNTS_PERMISSION_2, "no GET_ACCOUNTS permission 2");
                    }
                }
                break;

            default:
                break;
        }
    }

    //
    // Initialization and configuration
    //

    /**
     * Initialize linklib
     *
     * @param context is anything; one good choice is the application context.
     */
    public static void initialize(final Context context) {
        AimingLinkLogger.logMethodName();
        // Initializes only once; later calls with a different context have no effect.
        if (AimingLinkGlobal.getInstance() == null) {
            AimingLinkGlobal.initialize(context, null, null, null, null);
        }
    }

    /**
     * Requests the LinkAuthToken and reports the result to the listener.
     *
     * @param activity activity
     * @param listener listener for the result
     */
    public static void requestLinkAuthToken(
            final Activity activity,
            final LinkAuthTokenListener listener) {
        AimingLinkLogger.logMethodName();
        // Stored before fetching so a permission detour can resume with the same listener.
        tokenListener = listener;
        LinkAuthTokenFetcher.obtainLinkAuthToken(activity, tokenListener);
    }

    /**
     * \~English
     * getLinkAuthToken() retrieves the LinkAuthToken saved by requestLinkAuthToken(A,B) or setLinkAuthToken().
     * <p/>
     * \~Japanese
     * getLinkAuthTokenは、requestLinkAuthToken()で保存したLinkAuthTokenを取得します。
     */
    public static String getLinkAuthToken(Activity activity) {
        AimingLinkLogger.logMethodName();
        return new Storage(activity).loadLinkAuthToken();
    }

    /**
     * \~English
     * setLinkAuthToken() let the developer to set the LinkAuthToken.
     * <p/>
     * * \~Japanese
     * setLinkAuthTokenはLinkAuthTokenを外部から設定できるようにします。
     */
    public static void setLinkAuthToken(Activity activity, String token) throws IOException {
        AimingLinkLogger.logMethodName();
        // Delegates to the storage helper, whose IOException is passed on to the caller.
        LinkAuthTokenStore.saveLinkAuthToken(activity, token);
    }

    /**
     * \~English
     * Delete account.
     * <p/>
     * * \~Japanese
     * アカウント削除を行います。
     */
    public static void deleteAccount(final Activity activity, final DeleteAccountListener listener) throws IllegalStateException {
        AimingLinkLogger.logMethodName();
        AccountDeleter.deleteAccount(activity, listener);
    }

    /**
     * Closes the Connect UI and the Restore UI if they are shown.
     */
    public static void closeUi() {
        AimingLinkLogger.logMethodName();
        closeRestoreUi();
        closeConnectUi();
    }

    public static void backupLinkAccount(final Activity activity, final BackupLinkAccountListener listener) {
        AimingLinkRegistration.registrationEntry(activity, listener);
    }

    public static void restoreLinkAccount(final Activity activity, final RestoreLinkAccountListener listener) {
        AimingLinkRegistration.restoreEntry(activity, listener);
    }

    public static void isEmailRegistered(final Activity activity, final IsEmailRegisteredListener listener) {
        AimingLinkRegistration.isEmailRegistered(activity, listener);
    }

    //
    // Connect: connect with AuthProviders
    //

    /**
     * Structure of the callbacks for AimingLinkAuth::connectLinkAuthToken
     */
    public interface ConnectUiListener {
        /**
         * The UI was closed.
         */
        void onEndUi();
    }

    /**
     * connectLinkAuthToken() shows the connect UI.
     * You must run requestLinkAuthToken() before this method.
     *
     * @param activity Activity
     * @param listener listener for Connect UI
     * @throws java.lang.IllegalStateException This exception is thrown if no LinkAuthToken is stored.
     */
    public static void connectLinkAuthToken(
            final Activity activity, final ConnectUiListener listener)
            throws IllegalStateException {
        AimingLinkLogger.logMethodName();

        // The static instance guards against a second dialog; it must be reset elsewhere when the
        // dialog closes, or the UI can never reopen.
        if (ConnectDialogFragment.instance != null) {
            AimingLinkLogger.warn("LinkLib", "Connect UI already exists.");
            return;
        }

        // An empty or missing stored token throws here before any dialog is created.
        if (TextUtils.isEmpty(AimingLinkAuth.getLinkAuthToken(activity))) {
            throw new IllegalStateException(
                    "Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }

        ConnectDialogFragment.instance = new ConnectDialogFragment();

        ConnectDialogFragment.instance.setUiListener(listener);
        // The fragment has no target, so the request code only serves as a label.
        ConnectDialogFragment.instance.setTargetFragment(null, AimingLink.RC_CONNECT_UI);
        ConnectDialogFragment.instance.show(activity.getFragmentManager(), "dialog");
    }

    /**
     * This method closes connect UI.
     */
    public static void closeConnectUi() {
        AimingLinkLogger.logMethodName();
        if (ConnectDialogFragment.instance != null)
            ConnectDialogFragment.instance.dismiss();
    }

    //
    // Restore: restore LinkAuthToken
    //

    /**
     * Structure of the callbacks for LinkAccount::restoreLinkAuthToken
     */
    public interface RestoreUiListener {
        /**
         * The UI was closed.
         *
         * @param result restore result
         * @param linkAuthToken LinkAuthToken
         */
        void onEndUi(RestoreResult result, String linkAuthToken);
    }

    /**
     * The result code of `RestoreUiListener::onEndUi`.
     */
    public enum RestoreResult {
        /**
         * Success to restore LinkAuthToken.
         */
        SUCCESS,
        /**
         * The native error which is happened while saving the LinkAuthToken.
         */
        ERROR_DISK,
        /**
         * The user cancelled the restoration process.
         */
        CANCELED
    }

    /**
     * Restore UIを表示します。
     */
    public static void restoreLinkAuthToken(
            final Activity activity, final RestoreUiListener listener) {
        AimingLinkLogger.logMethodName();

        // Uses the same single-instance guard as the connect UI, but needs no stored token.
        if (RestoreDialogFragment.current != null) {
            AimingLinkLogger.warn("LinkLib", "Restore UI already exists.");
            return;
        }

        RestoreDialogFragment.current = new RestoreDialogFragment();

        RestoreDialogFragment.current.setUiListener(listener);
        RestoreDialogFragment.current.setTargetFragment(null, AimingLink.RC_RESTORE_UI);
        RestoreDialogFragment.current.show(activity.getFragmentManager(), "dialog");
    }

    /**
     * This method closes restore UI.
     */
    public static void closeRestoreUi() {
        AimingLinkLogger.logMethodName();
        if (RestoreDialogFragment.current != null)
            RestoreDialogFragment.current.dismiss();
    }

    /**
     * `isConnectedProvider()` sends a connected Provider list request for a specific LinkAccount.
     *
     * @param activity	 for linklib API module.
     * @param listener: Define the callback result.
     */
    public static void isConnectedProvider(final Activity activity, final CheckConnectionsListener listener) {
        AimingLinkLogger.logMethodName();
        // Needs AimingLinkGlobal to be initialized, or getInstance() returns null and this throws.
        AuthAPIsServiceFactory.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl()).getConnectedProvider(AimingLinkAuth.getLinkAuthToken(activity), new Callback<ConnectedProviderList>() {
            @Override
            public void success(ConnectedProviderList connectedProviderList, Response response) {
                handleSuccess(connectedProviderList, response);
            }

            void handleSuccess(ConnectedProviderList connectedProviderList, Response response) {
                List<String> items = connectedProviderList.getProviders();
                String strFacebook = Provider.FACEBOOK.getName();
                String strTwitter = Provider.TWITTER.getName();
                String strGoogle = Provider.GOOGLE.getName();
                // Only Facebook, Twitter and Google count; other provider names in the list give
                // false.
                if (items.contains(strFacebook) || items.contains(strGoogle) || items.contains(strTwitter))
                    listener.onGetConnectedProvider(true); // any connected account is found.
                else listener.onGetConnectedProvider(false);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A network or API failure is reported as "not connected", so it can't be told
                // apart from no providers.
                listener.onGetConnectedProvider(false);
            }
        });
    }

    /**
     * `CheckConnectionsListener` is a callback interface of the `isConnectedProvider()`.
     */
    public interface CheckConnectionsListener {
        /**
         * get connected Provider
         */
        void onGetConnectedProvider(boolean isSignedIn);
    }

    /**
     * structure of device's systemInfo
     * @param context Context
     * @return device's info
     */
    public static LinkedHashMap<String, String> systemInfo(final Context context) {
        AimingLinkLogger.logMethodName();

        // LinkedHashMap keeps the entries in insertion order for display.
        LinkedHashMap<String, String> info = new LinkedHashMap<>();
        info.put("android release", Build.VERSION.RELEASE);
        info.put("device model", Build.BRAND + " " + Build.MODEL);
        info.put("linklib version", AimingLink.getLinkSDKVersion());
        // Each SDK lookup is wrapped on its own, so one failure records the exception text as that
        // value and doesn't stop the rest.
        try {
            info.put("facebook sdk version", FacebookSdk.getSdkVersion());
        } catch (Exception e) {
            info.put("facebook sdk version", e.toString());
        }
        try {
            info.put("twitter sdk version", Twitter.getInstance().getVersion());
        }catch (Exception e) {
            info.put("twitter sdk version", e.toString());
        }
        try {
            ApplicationInfo ai =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // getInt returns 0 when the meta-data key is missing; null metaData throws and is
            // recorded as the exception text.
            info.put("google sdk version", String.valueOf(bundle.getInt("com.google.android.gms.version")));
        } catch (Exception e) {
            info.put("google sdk version", e.toString());
        }

        return info;
    }

    /**
     * Result of each API.
     */
    public enum LinkAuthTokenError {
        /**
         * No error occurred.
         */
        NOERROR,
        /**
         * Network error occurred.
         */
        NETWORK,
        /**
         * API error occurred.
         */
        API,
        /**
         * Disk error occurred.
         */
        DISK,
        /**
         * Unknown error occurred.
         */
        UNKNOWN,
        /**
         * Response from API is invalid.
         */
        INVALID_RESPONSE,
        /**
         * No permission to WRITE_EXTERNAL_STORAGE.
         */
        NO_WRITE_EXTERNAL_STORAGE_PERMISSION;

        /**
         * NOERROR maps to an empty string, not a message.
         */
        public String toEnglishMessage() {
            String ret;
            switch (this) {
                case NOERROR:
                    ret = "";
                    break;
                case DISK:
                    ret = "Disk error";
                    break;
                case API:
                    ret = "Api error";
                    break;
                case NETWORK:
                    ret = "Network error";
                    break;
                case UNKNOWN:
                    ret = "Unknown error";
                    break;
                case NO_WRITE_EXTERNAL_STORAGE_PERMISSION:
                    ret = "No WRITE_EXTERNAL_STORAGE permission";
                    break;
                case INVALID_RESPONSE:
                    ret = "Invalid response";
                    break;
                default:
                    ret = "Really unknown error";
                    break;
            }
            return ret;
        }
    }

    public interface BackupLinkAccountListener {
        /**
         * The UI was closed.
         */
        void onEndUi();
    }

    public interface LinkAuthTokenListener {
        /**
         * Getting the LinkAuthToken successfully
         *
         * @param linkAuthToken LinkAuthToken
         */
        void onSuccess(String linkAuthToken);

        /**
         * Failed to get LinkAuthToken
         *
         * @param error error
         * @param cause cause
         */
        void onFailure(LinkAuthTokenError error, String cause);
    }

    public interface DeleteAccountListener {
        /**
         * Account deletion Success
         */
        void onSuccess();

        /**
         * Account deletion Failed
         *
         * @param error error
         * @param cause cause
         */
        void onFailure(DeleteAccountError error, String cause);
    }

    /**
     * Result of delete account
     */
    public enum DeleteAccountError {
        /**
         * Network error occurred.
         */
        NETWORK,
        /**
         * Disk error occurred.
         */
        DISK,
        /**
         * Unknown error occurred.
         */
        UNKNOWN;

        public String toEnglishMessage() {
            String ret;
            switch (this) {
                case NETWORK:
                    ret = "Network error";
                    break;
                case DISK:
                    ret = "Disk error";
                    break;
                case UNKNOWN:
                    ret = "Unknown error";
                    break;
                default:
                    ret = "Really unknown error";
                    break;
            }
            return ret;
        }
    }

    /**
     * isEmailRegistered()の結果を受け取るリスナ
     */
    public interface IsEmailRegisteredListener {
        /**
         * Called when the check succeeds.
         *
         * @param email
         */
        void onSuccess(String email);

        /**
         * Called when the check fails.
         *
         * @param cause cause
         */
        void onFailure(String cause);
    }

    public interface RestoreLinkAccountListener {
        /**
         * The UI was closed.
         *
         * @param result Restore result
         * @param linkAuthToken LinkAuthToken
         */
        void onEndUi(RestoreResult result, String linkAuthToken);
    }
}
