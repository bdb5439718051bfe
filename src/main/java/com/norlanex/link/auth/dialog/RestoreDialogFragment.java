/*
 * Shows a full-screen dialog with a transparent background for restoring an account through one of
 * three providers. onCreateDialog fills the help text and the alarm text, then builds three
 * RestoreProviderButton objects and hands each one this fragment so it can set result and dismiss
 * the dialog. result starts as CANCELED, so a close without a finished restore reports CANCELED.
 * On dismiss the listener receives result and the auth token stored at that time, and the static
 * current field is cleared.
 */
package com.norlanex.link.auth.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.provider.Provider;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.TextHelper;

/**
 * バックアップからの復元ダイアログクラス.
 */
public class RestoreDialogFragment extends DialogFragment
{
    private final String logTag = "LinkLib";
    /**
     * One slot per provider, filled in onCreateDialog in the order Facebook, Twitter, Google.
     */
    private final RestoreProviderButton[] providerButtons = new RestoreProviderButton[3];
    private AimingLinkAuth.RestoreUiListener uiListener;

    /**
     * Never assigned non-null in this class; onDismiss clears it, even when an exception is thrown
     * first.
     */
    public static RestoreDialogFragment current;
    /**
     * Public so RestoreProviderButton can write it before it calls dismiss, which makes onDismiss
     * report the final value. It stays CANCELED when the dialog is closed through the close button
     * or cancelled.
     */
    public AimingLinkAuth.RestoreResult result = AimingLinkAuth.RestoreResult.CANCELED;


    /**
     * コンストラクタ.
     */
    public RestoreDialogFragment()
    {
        super();
        // NOP.
        return;
    }


    /**
     * [C:]UI終了検知リスナーを設定.
     *
     * @param listener
     *      [in/not null] RestoreUiListenerを実装したオブジェクト.
     */
    public void setUiListener(AimingLinkAuth.RestoreUiListener listener)
    {
        this.uiListener = listener;

        return;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // フルスクリーン指定のダイアログとして作成。
        Dialog dialog = new Dialog(getActivity());
        // requestFeature must come before setContentView, because Android rejects window features
        // that are requested after the content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.linklib_dialog_restore);

        // 背景を透明に設定。
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        AimingLinkLogger.info(this.logTag, "Initialize RestoreDialogFragment.");

        ///////////////////////////////////////////////////////////////////

        // ヘルプテキスト
        TextView textMessage = (TextView) dialog.findViewById(R.id.tv_restore);
        SpannableStringBuilder builder = new SpannableStringBuilder()
                        .append(TextHelper.styledTextFromResource(getActivity(), R.string.linklib_restore_message1, R.style.NormalBlackTextAppearance))
                        .append(TextHelper.styledText(getActivity(), " \n", R.style.SmallEmptyTextAppearance))
                        .append(TextHelper.styledTextFromResource(getActivity(), R.string.linklib_restore_message2, R.style.NormalBlackTextAppearance));
        textMessage.setText(builder.subSequence(0, builder.length()));

        TextView alarmText = (TextView) dialog.findViewById(R.id.linklib_fragment_dialog_restore_alarm);
        String dispName = AimingLinkGlobal.getInstance().getItemDisplayName();
        // The display name from the global settings is passed as the format argument of the alarm
        // string resource.
        alarmText.setText(getString(R.string.linklib_restore_alarm, dispName));

        // 閉じるボタンの押下処理。
        dialog.findViewById(R.id.linklib_fragment_dialog_restore_close_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログを閉じる。
                dismiss();
            }
        });

        ///////////////////////////////////////////////////////////////////

        // 復元ボタン

        this.providerButtons[0] = new RestoreProviderButton(this,
                        dialog,
                        R.id.linklib_fragment_dialog_restore_facebook_button,
                        Provider.FACEBOOK);
        this.providerButtons[1] = new RestoreProviderButton(this,
                        dialog,
                        R.id.linklib_fragment_dialog_restore_twitter_button,
                        Provider.TWITTER);
        this.providerButtons[2] = new RestoreProviderButton(this,
                        dialog,
                        R.id.linklib_fragment_dialog_restore_google_button,
                        Provider.GOOGLE);
        // Unlike the connect dialog, these buttons are usable at once, because no server lookup
        // runs before a restore.
        for (RestoreProviderButton btn : this.providerButtons) { btn.initialize(); }

        return dialog;
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        AimingLinkLogger.info(this.logTag, "Dismiss RestoreDialogFragment.");

        try
        {
            super.onDismiss(dialog);
            // Reports the final result together with whatever auth token is stored at dismiss
            // time, read through the dialog's activity, which stays set after the fragment is
            // detached; if the listener is null, this throws, the error is logged, and current is
            // cleared either way.
            this.uiListener.onEndUi(this.result, AimingLinkAuth.getLinkAuthToken(((Dialog) dialog).getOwnerActivity()));
        }
        catch (Exception e)
        {
            AimingLinkLogger.error(this.logTag, "=>RestoreDialogFragment.onDismiss(): Exception occurred!: " + e.getMessage());
        }
        finally
        {
            current = null;
        }
    }
}
