/*
 * Wraps one restore button in the restore dialog. A click disables every control in the dialog and
 * its cancelability, then starts a ConnectionRestorer for this button's provider. Success or a
 * DISK error writes the outcome into the fragment's result and dismisses it. Any other error
 * re-enables the controls and shows a canceled or failed alert, leaving the dialog open for
 * another try.
 */
package com.norlanex.link.auth.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.account.ConnectionRestorer;
import com.norlanex.link.auth.provider.Provider;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.DialogHelper;

class RestoreProviderButton
{
    /**
     * Kept so the restore callbacks can write the fragment's result and dismiss it.
     */
    private final RestoreDialogFragment fragment;
    private final Dialog dialog;
    private final Button button;
    private final Provider provider;


    /**
     * コンストラクタ.
     *
     * @param dialog
     *      [in/not null] ダイアログオブジェクト.
     * @param buttonId
     *      [in] ボタンのView ID.
     */
    public RestoreProviderButton(RestoreDialogFragment fragment, final Dialog dialog, int buttonId, Provider provider)
    {
        super();

        this.fragment = fragment;
        this.dialog = dialog;
        this.button = (Button) dialog.findViewById(buttonId);
        this.provider = provider;

        return;
    }


    /**
     * コントロールを初期化.
     */
    public void initialize()
    {
        // コントロール群を有効にする。
        setControlsEnabled(true);

        // 選択ボタンの押下処理。
        this.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Controls are disabled before the restore starts, so no second restore or close
                // can begin while one is running. Only the failure branches that are not DISK turn
                // them back on.
                RestoreProviderButton.this.logButtonClick(RestoreProviderButton.this.provider);

                // 他のコンテンツを操作不可にする。
                setControlsEnabled(false);

                // 復元処理開始。
                (new ConnectionRestorer(RestoreProviderButton.this.dialog.getOwnerActivity(),
                                        RestoreProviderButton.this.provider,
                                        new ConnectionRestorer.RestoreListener() {
                                            @Override
                                            public void onSuccess(String linkAuthToken)
                                            {
                                                // result must be set before dismiss, because
                                                // onDismiss passes it to the listener.
                                                fragment.result = AimingLinkAuth.RestoreResult.SUCCESS;
                                                fragment.dismiss();
                                            }

                                            @Override
                                            public void onFailure(ConnectionRestorer.RestoreError error, String message)
                                            {
                                                if (error == ConnectionRestorer.RestoreError.DISK)
                                                {
                                                    // A DISK error ends the dialog with ERROR_DISK. The
                                                    // controls are not re-enabled, since the dialog is
                                                    // closing.
                                                    fragment.result = AimingLinkAuth.RestoreResult.ERROR_DISK;
                                                    fragment.dismiss();
                                                }
                                                else
                                                {
                                                    setControlsEnabled(true);

                                                    // LOGIN_CANCELED gets the canceled title and every
                                                    // other non-DISK error gets the failure title. In
                                                    // both cases the body comes from error.toMessage.
                                                    if (error == ConnectionRestorer.RestoreError.LOGIN_CANCELED)
                                                    {
                                                        showCanceledMessage(error.toMessage(dialog.getOwnerActivity()));
                                                    }
                                                    else
                                                    {
                                                        showFailedMessage(error.toMessage(dialog.getOwnerActivity()));
                                                    }
                                                }
                                            }
                                        })).startRestore();
            }
        });

        return;
    }


    /**
     * コントロール群の有効/無効を設定.
     *
     * @param enabled
     *      [in] コントロール群の有効/無効.
     */
    private void setControlsEnabled(boolean enabled)
    {
        // setCancelable(false) also stops the dialog being cancelled with the back key while a
        // restore runs.
        this.dialog.setCancelable(enabled);
        this.dialog.findViewById(R.id.linklib_fragment_dialog_restore_close_button).setEnabled(enabled);
        // Disables all three provider buttons by their fixed IDs, not only this one, so whichever
        // button was clicked locks the others as well.
        this.dialog.findViewById(R.id.linklib_fragment_dialog_restore_facebook_button).setEnabled(enabled);
        this.dialog.findViewById(R.id.linklib_fragment_dialog_restore_twitter_button).setEnabled(enabled);
        this.dialog.findViewById(R.id.linklib_fragment_dialog_restore_google_button).setEnabled(enabled);

        return;
    }


    /**
     * 取消通知メッセージダイアログを表示.
     */
    private void showCanceledMessage(String message)
    {
        String title = this.dialog.getOwnerActivity().getString(R.string.linklib_restore_canceled_title);
        DialogHelper.showAlertDialog(this.dialog.getOwnerActivity(), title, message);

        return;
    }


    /**
     * 失敗通知メッセージダイアログを表示.
     */
    private void showFailedMessage(String message)
    {
        String title = this.dialog.getOwnerActivity().getString(R.string.linklib_restore_failure);
        DialogHelper.showAlertDialog(this.dialog.getOwnerActivity(), title, message);

        return;
    }


    /**
     * Logs only for the three known providers; any other value logs nothing.
     */
    private void logButtonClick(Provider provider)
    {
        switch (provider)
        {
        case FACEBOOK:
            AimingLinkLogger.info("LinkLib", "Facebook restore button clicked.");
            break;

        case TWITTER:
            AimingLinkLogger.info("LinkLib", "Twitter restore button clicked.");
            break;

        case GOOGLE:
            AimingLinkLogger.info("LinkLib", "Google restore button clicked.");
            break;

        default:
            break;
        }
    }
}
