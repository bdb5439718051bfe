/*
 * Builds and shows Android AlertDialogs for yes/no confirmations and single-button alerts, sends
 * button presses and cancels to small listener interfaces, and logs each event under the
 * LinkLib_Dialog tag. Confirm dialogs call onConfirm or onCancel before dismissing, while the
 * callback alert dismisses first and then calls onDismiss. The colored confirm dialog and both
 * alert dialogs restyle the message view after the dialog is shown. Each method must run on the
 * activity's UI thread because it shows a dialog.
 */
package com.norlanex.link.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.norlanex.link.R;

public class DialogHelper {

    /**
     * onCancel is called for both the negative button and a back-press or outside-touch cancel.
     */
    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * onDismiss fires both when the close button is tapped and when the dialog is cancelled.
     */
    public interface AlertListener {
        void onDismiss();
    }

    /**
     * Resolves the message resource to text and otherwise behaves exactly like showConfirmDialog.
     */
    static public void showConfirmDialogFromResource(final Activity activity, final int titleId, int messageId, int okButtonId, int cancelButtonId, final ConfirmListener listener) {
        showConfirmDialog(activity, titleId, activity.getString(messageId), okButtonId, cancelButtonId, listener);
    }

    /**
     * titleId is a resource id, looked up once so it can be used in log lines.
     */
    static public void showConfirmDialog(final Activity activity, final int titleId, String message, int okButtonId, int cancelButtonId, final ConfirmListener listener) {
        final String title = activity.getString(titleId);

        // listener must be non-null, because every handler below calls it without a check.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Title
        builder.setTitle(titleId);
        // message
        builder.setMessage(message);

        // OK button
        builder.setPositiveButton(okButtonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AimingLinkLogger.info("LinkLib_Dialog",title + ": OK(YES) button clicked!");
                // The listener runs before dismiss, so if it throws, the dismiss call below is
                // never reached.
                listener.onConfirm();
                dialogInterface.dismiss();
            }
        });

        // CANCEL(NO) button
        builder.setNegativeButton(cancelButtonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AimingLinkLogger.info("LinkLib_Dialog",title + ": CANCEL(NO) button clicked!");
                listener.onCancel();
                dialogInterface.dismiss();
            }
        });

        // Logs the same text as the negative button, so the log cannot tell a back-press apart
        // from a NO tap.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AimingLinkLogger.info("LinkLib_Dialog",title + ": CANCEL(NO) button clicked!");
                listener.onCancel();
                dialogInterface.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        AimingLinkLogger.info("LinkLib_Dialog", "Show confirm dialog: " + title);
    }

    /**
     * Follows the same flow as showConfirmDialog. rgb is a packed ARGB color int, for example
     * 0xFFFF0000 for opaque red; an alpha byte of 0 would make the message invisible.
     */
    static public void showColoredConfirmDialog(final Activity activity, final int titleId, String message, int okButtonId, int cancelButtonId, final ConfirmListener listener , int rgb) {
        final String title = activity.getString(titleId);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Title
        builder.setTitle(titleId);
        // message
        builder.setMessage(message);

        // OK button
        builder.setPositiveButton(okButtonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AimingLinkLogger.info("LinkLib_Dialog",title + ": OK(YES) button clicked!");
                listener.onConfirm();
                dialogInterface.dismiss();
            }
        });

        // CANCEL(NO) button
        builder.setNegativeButton(cancelButtonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AimingLinkLogger.info("LinkLib_Dialog",title + ": CANCEL(NO) button clicked!");
                listener.onCancel();
                dialogInterface.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AimingLinkLogger.info("LinkLib_Dialog",title + ": CANCEL(NO) button clicked!");
                listener.onCancel();
                dialogInterface.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Looked up only after show(), once the dialog has built its views. The message is then
        // set to 16sp and centered horizontally.
        TextView tv = (TextView)alertDialog.findViewById(android.R.id.message);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        // 色変更
        tv.setTextColor(rgb);

        AimingLinkLogger.info("LinkLib_Dialog", "Show confirm dialog: " + title);
    }

    /**
     * A plain alert: the close button and a cancel both only dismiss the dialog, and nothing is
     * reported back to the caller.
     */
    static public void showAlertDialog(Activity activity, final String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Title
        builder.setTitle(title);
        // message
        builder.setMessage(message);

        // OK button
        builder.setPositiveButton(activity.getString(R.string.linklib_errordialog_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AimingLinkLogger.info("LinkLib_Dialog",title + ": OK button clicked!");

                dialogInterface.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AimingLinkLogger.info("LinkLib_Dialog", title + ": CANCEL(NO) clicked!");

                dialogInterface.dismiss();
            }
        });

        // show dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Applies the same post-show restyling as the colored confirm dialog, without a color
        // change.
        TextView tv = (TextView)alertDialog.findViewById(android.R.id.message);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        AimingLinkLogger.info("LinkLib_Dialog", "Show alert dialog: " + title);
    }

    /**
     * Like showAlertDialog, but listener.onDismiss runs after the dialog is dismissed, whether by
     * the close button or by a cancel.
     */
    static public void showAlertDialogWithCallback(Activity activity, final String title, String message, final AlertListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // title
        builder.setTitle(title);

        // message
        builder.setMessage(message);

        // OK button
        builder.setPositiveButton(activity.getString(R.string.linklib_errordialog_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AimingLinkLogger.info("LinkLib_Dialog", title + ": OK button clicked!");

                // Dismiss comes before onDismiss here, which is the reverse of the order in the
                // confirm dialogs.
                dialogInterface.dismiss();

                listener.onDismiss();
            }
        });


        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AimingLinkLogger.info("LinkLib_Dialog", title + ": CANCEL(NO) clicked!");

                dialogInterface.dismiss();

                listener.onDismiss();
            }
        });

        // show dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        TextView tv = (TextView)alertDialog.findViewById(android.R.id.message);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        AimingLinkLogger.info("LinkLib_Dialog", "Show alert dialog: " + title);
    }

}
