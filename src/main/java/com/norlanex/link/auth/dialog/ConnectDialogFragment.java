/*
 * Builds a full-screen dialog with a transparent background that shows three provider buttons
 * (Facebook, Twitter, Google), each wrapped in a ProviderButton, and fills in their connection
 * state from a server call. onCreateDialog builds the buttons, puts all three into a waiting state
 * (progress shown, button disabled, info text empty), then calls loadConnectedProviders. The
 * Retrofit callback either marks each button connected or not connected from the returned provider
 * names, or shows a failed status on each button. On dismiss the UI listener is told the UI has
 * ended, and the static instance field is cleared.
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
import com.norlanex.link.auth.api.AuthAPIsServiceFactory;
import com.norlanex.link.auth.model.ConnectedProviderList;
import com.norlanex.link.auth.provider.Provider;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.TextHelper;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 関連付けダイアログクラス.
 */
public class ConnectDialogFragment
    extends DialogFragment
{
    /**
     * Static reference that onDismiss resets to null; nothing in this class assigns it a non-null
     * value.
     */
    public static ConnectDialogFragment instance = null;
    private final String logTag = "LinkLib";
    /**
     * Holds one slot per provider, in the order Facebook, Twitter, Google. The slots stay null
     * until onCreateDialog fills them, and the server callback loops over all three, so the
     * request must not start before the array is filled.
     */
    private final ProviderButton[] providerButtons = new ProviderButton[3];
    /**
     * Must be set before the dialog is dismissed; if it is null, onDismiss throws, the exception
     * is caught and logged, and instance is still cleared.
     */
    private AimingLinkAuth.ConnectUiListener uiListener; 


    /**
     * コンストラクタ.
     */
    public ConnectDialogFragment()
    {
        super();
        // NOP.
    }

    /**
     * [C:]UI終了検知リスナーを設定.
     *
     * @param listener
     *      [in/not null] ConnectUiListenerを実装したオブジェクト.
     */
    public void setUiListener(AimingLinkAuth.ConnectUiListener listener)
    {
        this.uiListener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AimingLinkLogger.info(logTag, "Initialize ConnectDialogFragment.");

        // フルスクリーン指定のダイアログとして作成。
        Dialog dialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView, because Android rejects window features
        // that are requested after the content is set, so this order must be kept.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.linklib_dialog_connect);

        // 背景を透明に設定。
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 閉じるボタンの押下処理。
        dialog.findViewById(R.id.linklib_fragment_dialog_connect_close_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ダイアログを閉じる。
               dismiss();
            }
        });

        ///////////////////////////////////////////////////////////////////
        // テキスト

        TextView tv_backup = (TextView) dialog.findViewById(R.id.tv_backup);
        // Joins three message resources with two " \n" spacer runs styled with
        // SmallEmptyTextAppearance, so the paragraph breaks use a different style from the
        // NormalBlackTextAppearance body text.
        SpannableStringBuilder builder = new SpannableStringBuilder()
                        .append(TextHelper.styledTextFromResource(getActivity(), R.string.linklib_connect_message1, R.style.NormalBlackTextAppearance))
                        .append(TextHelper.styledText(getActivity(), " \n", R.style.SmallEmptyTextAppearance))
                        .append(TextHelper.styledTextFromResource(getActivity(), R.string.linklib_connect_message2, R.style.NormalBlackTextAppearance))
                        .append(TextHelper.styledText(getActivity(), " \n", R.style.SmallEmptyTextAppearance))
                        .append(TextHelper.styledTextFromResource(getActivity(), R.string.linklib_connect_message3, R.style.NormalBlackTextAppearance));
        // subSequence over the full length hands the TextView the whole styled text with its
        // spans.
        tv_backup.setText(builder.subSequence(0, builder.length()));

        ///////////////////////////////////////////////////////////////////
        // プロバイダ選択ボタン

        providerButtons[0] = new ProviderButton(dialog,
                        R.id.linklib_fragment_dialog_connect_facebook_button,
                        R.id.linklib_fragment_dialog_connect_facebook_info,
                        R.id.linklib_fragment_dialog_connect_facebook_progress,
                        Provider.FACEBOOK);

        providerButtons[1] = new ProviderButton(dialog,
                        R.id.linklib_fragment_dialog_connect_twitter_button,
                        R.id.linklib_fragment_dialog_connect_twitter_info,
                        R.id.linklib_fragment_dialog_connect_twitter_progress,
                        Provider.TWITTER);

        providerButtons[2] = new ProviderButton(dialog,
                        R.id.linklib_fragment_dialog_connect_google_button,
                        R.id.linklib_fragment_dialog_connect_google_info,
                        R.id.linklib_fragment_dialog_connect_google_progress,
                        Provider.GOOGLE);

        // initialize attaches the click listener and enables each button, but the next loop
        // disables it again, so no button can be clicked until the server callback has answered.
        for (ProviderButton btn : providerButtons) { btn.initialize(); }

        // 「接続チェック取得中」に状態を変更。
        for (ProviderButton btn : providerButtons)
        {
            // Passing Provider.NONE makes setInfoStatus clear the text whatever the connected flag
            // is.
            btn.setInfoStatus(Provider.NONE, false);  // InfoTextを空にする。
            btn.setProgressVisible(true);
            btn.setButtonEnabled(false);
        }

        ///////////////////////////////////////////////////////////////////////////////

        loadConnectedProviders();

        // The dialog is returned while the connected-provider request may still be pending, and
        // its callback updates the buttons later.
        return dialog;
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        AimingLinkLogger.info(logTag, "Dismiss ConnectDialogFragment.");
        try
        {
            super.onDismiss(dialog);
            // Runs after super.onDismiss. Any exception here, including a null listener, is
            // logged, and instance is cleared either way.
            this.uiListener.onEndUi();
        }
        catch (Exception e)
        {
            AimingLinkLogger.error(logTag, "=>ConnectDialogFragment.onDismiss(): Exception occurred!" + e.getMessage());
        }
        finally
        {
            ConnectDialogFragment.instance = null;
        }
    }


    /**
     * Asks the service at the configured base URL which providers are linked to the stored auth
     * token. On success each button is re-enabled and gets the connected or off icon and matching
     * text. On failure each button hides its progress, shows the failed text and is still
     * re-enabled, so a connect attempt remains possible.
     */
    private void loadConnectedProviders()
    {
        // 現在接続中のアカウントを取得する。
        AuthAPIsServiceFactory.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl())
                .getConnectedProvider(AimingLinkAuth.getLinkAuthToken(getActivity()),
                                     new Callback<ConnectedProviderList>()
                                     {
                                         @Override
                                         public void success(ConnectedProviderList list, Response response)
                                         {
                                             applyProviders(list, response);
                                         }


                                         public void applyProviders(ConnectedProviderList list, Response response)
                                         {
                                             // A button counts as connected only when its
                                             // provider's getName() string appears exactly in this
                                             // list. For example, if the list holds only the
                                             // Twitter provider's name, Twitter gets the connected
                                             // text and icon, and Facebook and Google get the off
                                             // icon and not-connected text.
                                             List<String> connectedProviders = list.getProviders();
                                             for (ProviderButton btn : providerButtons)
                                             {
                                                 boolean isConnected = connectedProviders.contains(btn.provider.getName());
                                                 btn.setButtonEnabled(true);
                                                 btn.setButtonBackground(btn.provider, isConnected);
                                                 btn.setProgressVisible(false);
                                                 btn.setInfoStatus(btn.provider, isConnected);
                                             }
                                         }


                                         @Override
                                         public void failure(RetrofitError error)
                                         {
                                             // On failure setButtonBackground is not called, so
                                             // each button keeps whatever background it already
                                             // had.
                                             for (ProviderButton btn : providerButtons)
                                             {
                                                 btn.setProgressVisible(false);
                                                 btn.showFailedStatus();
                                                 btn.setButtonEnabled(true);
                                             }
                                         }
                                     });
    }
}
