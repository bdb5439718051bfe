/*
 * Wraps one provider's button, status text and progress bar inside the connect dialog, looking
 * each view up by ID from that dialog. ConnectDialogFragment drives the display through
 * setInfoStatus, setButtonBackground, setButtonEnabled and setProgressVisible. A click runs
 * startConnect, which disables the button, hides the status text and starts a ProviderConnector
 * login. Its listener either shows the connected state with a success alert, or passes the error
 * to handleConnectResult. A duplicated-account error offers a forced reconnect through a yes/no
 * dialog. Other errors show an alert and re-enable the button. All alerts and resource strings are
 * taken from the dialog's owner activity.
 */
package com.norlanex.link.auth.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlanex.link.R;
import com.norlanex.link.auth.account.ProviderConnector;
import com.norlanex.link.auth.provider.Provider;
import com.norlanex.link.auth.provider.ProviderCredential;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.DialogHelper;

/**
 * 関連付けダイアログのプロバイダボタンクラス.
 */
class ProviderButton
{
    private final Dialog dialog;
    private final Button button;
    private final TextView infoText;
    private final ProgressBar progressBar;
    /**
     * Package-private so the fragment's server callback can compare it with the connected provider
     * names.
     */
    final Provider provider;


    /**
     * コンストラクタ.
     *
     * @param dialog
     *      [in/not null] ダイアログオブジェクト.
     * @param buttonId
     *      [in] ボタンのView ID.
     */
    public ProviderButton(final Dialog dialog, int buttonId, int infoTextId, int progressBarId, Provider provider)
    {
        super();

        this.dialog = dialog;
        // Views are looked up once, here, so the dialog's content view must already be set before
        // any ProviderButton is constructed.
        this.button = (Button) dialog.findViewById(buttonId);
        this.infoText = (TextView) dialog.findViewById(infoTextId);
        this.progressBar = (ProgressBar) dialog.findViewById(progressBarId);
        this.provider = provider;

        return;
    }


    /**
     * コントロールを初期化.
     */
    public void initialize()
    {
        // InfoTextを空にする。
        this.setInfoStatus(Provider.NONE, false);

        // プログレスバーを表示する。
        this.setProgressVisible(true);

        // ボタンを有効にする。
        this.setButtonEnabled(true);

        // 選択ボタンの押下処理。
        this.button.setOnClickListener(new View.OnClickListener()
        {
            // Each click starts a new attempt. startConnect disables the button before login
            // begins, so a second click cannot overlap a running attempt.
            @Override
            public void onClick(View v)
            {
                // 接続処理を開始する。
                startConnect();
            }
        });

        return;
    }


    /**
     * 「接続状態」のステータスを設定.
     *
     * @param provider
     *      [in/not null] プロバイダ.
     * @param connected
     *      [in] 接続済みか否か.
     */
    void setInfoStatus(Provider provider, boolean connected)
    {
        // Three outcomes: NONE empties the text and leaves the colour as it was; not connected
        // shows the not-connected string in grey; connected shows the connected string in a colour
        // chosen per provider.
        if (provider == Provider.NONE)
        {
            // InfoTextを空にする。
            infoText.setText("");
        }
        else if (!connected)
        {
            // 文字色を灰色に設定。
            infoText.setText(dialog.getContext().getString(R.string.linklib_not_connected));
            infoText.setTextColor(Color.parseColor("#808080"));
        }
        else
        {
            // プロバイダに応じた文字色に設定。
            infoText.setText(dialog.getContext().getString(R.string.linklib_connected));
            // A connected provider other than the three cases below gets the connected text, but
            // the colour left from before.
            switch (provider)
            {
            case FACEBOOK:
                final int FB_COLOR = Color.rgb(56, 86, 145);
                infoText.setTextColor(FB_COLOR);
                break;

            case TWITTER:
                final int TW_COLOR = Color.rgb(47, 161, 210);
                infoText.setTextColor(TW_COLOR);
                break;

            case GOOGLE:
                final int GG_COLOR = Color.rgb(222, 33, 38);
                infoText.setTextColor(GG_COLOR);
                break;

            default:
                break;
            }
        }

        return;
    }


    /**
     * 失敗のステータスを設定.
     */
    void showFailedStatus()
    {
        // 文字を「取得失敗」に設定。
        infoText.setText(dialog.getContext().getString(R.string.linklib_get_status_failed));
        // Uses the same grey as the not-connected state, so a failed lookup looks like a neutral
        // status rather than a connected one.
        infoText.setTextColor(Color.parseColor("#808080"));

        return;
    }


    /**
     * ボタンの背景を変更.
     *
     * @param connected
     *      [in] 接続済み化否か.
     */
    void setButtonBackground(Provider provider, boolean connected)
    {
        int resId = buttonIcon(provider, connected);
        this.button.setBackgroundResource(resId);

        return;
    }


    /**
     * 選択ボタンの有効/無効を設定.
     *
     * @param enabled
     *      [in] 選択ボタンの有効/無効.
     */
    void setButtonEnabled(boolean enabled)
    {
        this.button.setEnabled(enabled);

        return;
    }


    /**
     * プログレスバーの表示/非表示を設定.
     *
     * @param visible
     *      [in] プログレスバーの表示/非表示.
     */
    void setProgressVisible(boolean visible)
    {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so nearby views do not
        // shift when it is toggled.
        this.progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        return;
    }


    /**
     * 接続処理を開始する.
     */
    private void startConnect()
    {
        logButtonClick(this.provider);
        setProgressVisible(true);
        // The status text stays hidden during the attempt. onSuccess, the cancel and failure
        // branches of handleConnectResult, and the confirm dialog's onCancel make it visible
        // again.
        this.infoText.setVisibility(View.INVISIBLE);
            
        // ボタンを無効にする。
        this.button.setEnabled(false);

        // Catches only exceptions thrown while the connector is being built or while startLogin
        // runs, and shows the exception's toString as the failure message.
        try
        {
            // 接続開始。
            (new ProviderConnector(this.dialog.getOwnerActivity(),
                                   this.provider,
                                   new ProviderConnector.ConnectListener() {
                                       @Override
                                       public void onSuccess(ProviderCredential credential)
                                       {
                                           // ボタン・アイコンを更新。
                                           setProgressVisible(false);
                                           infoText.setVisibility(View.VISIBLE);
                                           // After a successful login the button is put into the
                                           // same connected state that a server-reported
                                           // connection would produce, then a success alert is
                                           // shown.
                                           setInfoStatus(provider, true);
                                           setButtonBackground(provider, true);

                                           // 成功メッセージを表示。
                                           showSuccessMessage();

                                           // ボタンを再び有効にする。
                                           button.setEnabled(true);
                                       }

                                       @Override
                                       public void onFailure(ProviderConnector connector, ProviderConnector.ConnectError error)
                                       {
                                           // Progress is hidden before the error is examined, so
                                           // in the duplicate case the bar stays hidden while the
                                           // confirm dialog is open, until onConfirm shows it
                                           // again.
                                           setProgressVisible(false);
                                           handleConnectResult(connector, error);
                                       }
                                   })).startLogin();
        }
        catch (Exception e)
        {
            showFailedMessage(e.toString());
        }

        return;
    }

    
    /**
     * 接続失敗の結果を処理.
     *
     * @param connector
     *      [in/not null] connector オブジェクト.
     *
     * @param error
     *      [in/not null] エラー種別.
     */
    private void handleConnectResult(ProviderConnector connector, ProviderConnector.ConnectError error)
    {
        // 失敗メッセージを表示。
        Activity activity = this.dialog.getOwnerActivity();

        // 既に接続済みの場合は処理を分岐する。
        if (error == ProviderConnector.ConnectError.DUPLICATED_RETRY_OK)
        {
            // In this branch the button stays disabled and the status text stays hidden until the
            // user answers the confirm dialog.
            showForceConfirm(connector);
        }
        else if (error == ProviderConnector.ConnectError.LOGIN_CANCELED)
        {
            infoText.setVisibility(View.VISIBLE);
            showCanceledMessage(error.toMessage(activity));
            button.setEnabled(true);
        }
        else
        {
            infoText.setVisibility(View.VISIBLE);
            showFailedMessage(error.toMessage(activity));
            button.setEnabled(true);
        }

        return;
    }


    /**
     * 強制確認(再ログイン)ダイアログを表示.
     *
     * @param connector
     *      [in/not null] connector オブジェクト.
     */
    private void showForceConfirm(final ProviderConnector connector)
    {
        // Yes shows progress and calls connectProvider(true) on the same connector, which was
        // built with the listener from startConnect. No is treated as a failure: it shows the
        // cancel string under the failure title and re-enables the button.
        DialogHelper.showConfirmDialogFromResource(dialog.getOwnerActivity(),
                        R.string.linklib_connect_confirm_force_title,
                        R.string.linklib_connect_confirm_force_message,
                        R.string.linklib_yes,
                        R.string.linklib_no,
                        new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm()
                            {
                                setProgressVisible(true);
                                connector.connectProvider(true);
                            }

                            @Override
                            public void onCancel()
                            {
                                // InfoTextを復活させる。
                                infoText.setVisibility(View.VISIBLE);

                                // 失敗時のメッセージを表示。
                                showFailedMessage(dialog.getOwnerActivity().getString(R.string.linklib_connect_error_cancel));

                                // ボタンを再び有効にする。
                                button.setEnabled(true);
                            }
                        });
    }


    /**
     * 取消通知メッセージダイアログを表示.
     */
    private void showCanceledMessage(String message)
    {
        String title = this.dialog.getOwnerActivity().getString(R.string.linklib_connect_canceled_title);
        DialogHelper.showAlertDialog(this.dialog.getOwnerActivity(), title, message);

        return;
    }


    /**
     * 失敗通知メッセージダイアログを表示.
     */
    private void showFailedMessage(String message)
    {
        String title = this.dialog.getOwnerActivity().getString(R.string.linklib_connect_failure);
        DialogHelper.showAlertDialog(this.dialog.getOwnerActivity(), title, message);

        return;
    }


    /**
     * 成功のメッセージダイアログを表示.
     */
    private void showSuccessMessage()
    {
        String title = this.dialog.getOwnerActivity().getString(R.string.linklib_connect_success);
        String message = this.dialog.getOwnerActivity().getString(R.string.linklib_connect_success_message);
        DialogHelper.showAlertDialog(this.dialog.getOwnerActivity(), title, message);

        return;
    }


    /**
     * ボタンアイコンを取得.
     *
     * @param provider
     *      [in/not null] プロバイダ.
     * @param connected
     *      [in] このデバイスで接続済みか否か.
     *
     * @return ボタンアイコンリソースID.
     */
    private int buttonIcon(Provider provider, boolean connected)
    {
        // Starts from the connected Facebook icon, which is returned for any provider outside the
        // three cases. For example, NONE gets icon_facebook whatever the connected flag is.
        int resId = R.drawable.icon_facebook;
        switch (provider)
        {
        case FACEBOOK:
            resId = connected ? R.drawable.icon_facebook : R.drawable.icon_facebook_off;
            break;

        case TWITTER:
            resId = connected ? R.drawable.icon_twitter : R.drawable.icon_twitter_off;
            break;

        case GOOGLE:
            resId = connected ? R.drawable.icon_google : R.drawable.icon_google_off;
            break;

        default:
            break;
        }

        return resId;
    }


    /**
     * Logs only for the three known providers; any other value logs nothing.
     */
    private void logButtonClick(Provider provider)
    {
        switch (provider)
        {
        case FACEBOOK:
            AimingLinkLogger.info("LinkLib", "Facebook connect button clicked.");
            break;

        case TWITTER:
            AimingLinkLogger.info("LinkLib", "Twitter connect button clicked.");
            break;

        case GOOGLE:
            AimingLinkLogger.info("LinkLib", "Google connect button clicked.");
            break;

        default:
            break;
        }

        return;
    }
}
