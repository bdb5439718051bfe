/*
 * Shows a full-screen dialog with two NumberPickers for birth year and month, asks the user to
 * confirm the choice, then passes it to an OnBirthDateSetListener. Both pickers start on a blank
 * entry, and OK refuses to continue until a real year and month are chosen. Closing through the
 * close button or cancelling reports (0, 0) instead. setListener must be called before the dialog
 * is shown, because every path calls the listener without a null check.
 */
package com.norlanex.link.purchase.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norlanex.link.R;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.DialogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BirthDateDialogFragment extends DialogFragment {
    /**
     * Public static handle that onDismiss resets to null.
     */
    public static BirthDateDialogFragment instance = null;
    private final String logTag = "LinkLib";
    private OnBirthDateSetListener listener;
    /**
     * Set when OK is pressed, so the confirm callback, which runs later, reports the values chosen
     * at that moment.
     */
    private int selectedYear = 0;
    private int selectedMonth = 0;

    public BirthDateDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    public void setListener(OnBirthDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light);
        // requestFeature must run before setContentView, because Android rejects window features
        // once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.linklib_dialog_birth);
        AimingLinkLogger.info(logTag, "Show BirthDialogFragment.");
        // A transparent window background lets the layout's own background show around its
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView message = (TextView) dialog.findViewById(R.id.linklib_fragment_dialog_birth_message);
        String itemDisplayName = AimingLinkGlobal.getInstance().getItemDisplayName();
        // The item display name fills a format argument inside the linklib_birth string.
        message.setText(getString(R.string.linklib_birth, itemDisplayName));

        final NumberPicker yearPicker = (NumberPicker) dialog.findViewById(R.id.linklib_fragment_dialog_birth_year_picker);
        final NumberPicker monthPicker = (NumberPicker) dialog.findViewById(R.id.linklib_fragment_dialog_birth_month_picker);

        int center;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // Year
        List<String> yearList = new ArrayList<>();
        // For current year Y, the list holds the years 1900 to Y-21 (Y-1920 entries), then a blank
        // at index Y-1920, then Y-20 to Y, giving Y-1898 entries in total.
        for (int i = 1900; i < currentYear - 20; i++) {
            yearList.add("" + i);
        }
        yearList.add(" ");
        // center is the blank's index, so the wheel opens between the older years and the most
        // recent 21 years.
        center = yearList.size() - 1;
        for (int i = currentYear - 20; i <= currentYear; i++) {
            yearList.add("" + i);
        }

        yearPicker.setMinValue(0);
        yearPicker.setMaxValue(yearList.size() - 1);
        yearPicker.setValue(center);
        // The picker value is an index into these labels, which is why OK reads the displayed
        // string and not the value itself.
        yearPicker.setDisplayedValues(yearList.toArray(new String[1]));
        yearPicker.setWrapSelectorWheel(true);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so no
        // keyboard opens and values cannot be typed.
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        List<String> monthList = new ArrayList<>();
        // The blank sits at index 0, so picker value i shows month i for 1 to 12, and the maximum
        // of 12 matches the 13 entries.
        monthList.add(" ");
        for (int i = 1; i <= 12; i++) {
            monthList.add("" + i);
        }
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(0);
        monthPicker.setDisplayedValues(monthList.toArray(new String[1]));
        monthPicker.setWrapSelectorWheel(true);
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        dialog.findViewById(R.id.linklib_fragment_dialog_birth_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AimingLinkLogger.info(logTag, "BirthDialogFragment: OK button clicked!");

                // If the blank entry is still selected, parseInt(" ") throws
                // NumberFormatException, so an alert is shown and nothing reaches the listener.
                String yearStr = yearPicker.getDisplayedValues()[yearPicker.getValue()];
                try {
                    selectedYear = Integer.parseInt(yearStr);
                } catch (NumberFormatException e) {
                    DialogHelper.showAlertDialog(getActivity(), getString(R.string.linklib_birth_invalid_title),
                            getString(R.string.linklib_birth_invalid_message));
                    return;
                }

                String monthStr = monthPicker.getDisplayedValues()[monthPicker.getValue()];
                try {
                    selectedMonth = Integer.parseInt(monthStr);
                } catch (NumberFormatException e) {
                    DialogHelper.showAlertDialog(getActivity(), getString(R.string.linklib_birth_invalid_title),
                            getString(R.string.linklib_birth_invalid_message));
                    return;
                }

                AimingLinkLogger.info(logTag, "Year = " + selectedYear + ", Month = " + selectedMonth);
                // The format string takes two integer arguments, year then month.
                String message = String.format(getActivity().getString(R.string.linklib_age_confirm_agree_message), selectedYear,
                        selectedMonth);
                DialogHelper.showConfirmDialog(getActivity(),
                        R.string.linklib_age_confirm_agree_title,
                        message,
                        R.string.linklib_yes,
                        R.string.linklib_no,
                        new DialogHelper.ConfirmListener() {

                            @Override
                            public void onConfirm() {
                                // Only this path reports a real date and dismisses; declining the
                                // confirmation leaves the picker dialog open for another choice.
                                listener.onBirthDateSet(selectedYear, selectedMonth);
                                dismiss();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
        });

        // Close -> report 0, 0 to the listener
        dialog.findViewById(R.id.linklib_fragment_dialog_birth_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AimingLinkLogger.info(logTag, "BirthDialogFragment: CANCEL button clicked!");
                // dismiss() does not trigger onCancel, so the listener is told only once.
                listener.onBirthDateSet(0, 0);
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        AimingLinkLogger.info(logTag, "BirthDialogFragment onCancel");
        listener.onBirthDateSet(0, 0);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing instance here covers every way the dialog can close.
        super.onDismiss(dialog);
        AimingLinkLogger.info(logTag, "BirthDialogFragment onDismiss");
        instance = null;
    }

    /**
     * Receives (0, 0) when the user leaves without choosing; otherwise it receives a year and a
     * month from 1 to 12.
     */
    public interface OnBirthDateSetListener {
        void onBirthDateSet(int year, int month);
    }

}
