/*
 * Decides whether an age-checked user may buy. It runs AgeAvailabilityChecker and treats a fetched
 * age and a dialog-submitted age the same way. Non-child users are reported AVAILABLE at once,
 * while a child sees a confirmation dialog whose answer decides the result. Request errors are
 * reported by AgeAvailabilityChecker directly to the same listener.
 */
package com.norlanex.link.purchase.availability;

import android.app.Activity;
import android.graphics.Color;

import com.norlanex.link.R;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.DialogHelper;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.model.PurchaseAge;

import retrofit.client.Response;

public class AgeConfirmChecker {

    private final Activity activity;
    private final AimingLinkPurchase.AvailableListenerAge listener;

    public AgeConfirmChecker(Activity activity, AimingLinkPurchase.AvailableListenerAge listener){
        this.activity = activity;
        this.listener = listener;
    }

    public void checkAge() {
        // The same listener is passed down, so network and server errors reach the caller without
        // passing through this class.
        new AgeAvailabilityChecker(activity, listener,new AgeAvailabilityChecker.ResponseHandler() {
            @Override
            public void onFetchedAge(PurchaseAge purchaseAge, Response response) {
                handleAge(purchaseAge);
            }

            @Override
            public void onSubmittedAge(PurchaseAge purchaseAge, Response response) {
                handleAge(purchaseAge);
            }
        }).checkAgeStatus();
    }

    private void handleAge(PurchaseAge purchaseAge){
        // Only a child needs confirmation; any other age is reported AVAILABLE with no dialog.
        if (purchaseAge.isChild()) {
            showConfirmDialog();
        } else {
            listener.onResult(AimingLinkPurchase.AvailableResultAge.AVAILABLE);
        }
    }

    private void showConfirmDialog() {
        final String itemDisplayName = AimingLinkGlobal.getInstance().getItemDisplayName();
        // The item display name from global settings is inserted into the localized message.
        String confirm_message = activity.getString(R.string.linklib_age_confirm_message, itemDisplayName);
        DialogHelper.showColoredConfirmDialog(activity,R.string.linklib_age_confirm_title,confirm_message,
                R.string.linklib_yes,R.string.linklib_no,new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        listener.onResult(AimingLinkPurchase.AvailableResultAge.AVAILABLE);
                    }

                    @Override
                    public void onCancel() {
                        String can_not_purchase_message = activity.getString(R.string.linklib_age_can_not_purchase, itemDisplayName);
                        String title = activity.getString(R.string.linklib_age_confirm_title);
                        // Declining first shows an explanatory alert.
                        // UNAVAILABLE_CHILD_WITHOUT_PARENT is reported only after that alert is
                        // dismissed.
                        DialogHelper.showAlertDialogWithCallback(activity, title, can_not_purchase_message, new DialogHelper.AlertListener() {
                            @Override
                            public void onDismiss() {
                                listener.onResult(AimingLinkPurchase.AvailableResultAge.UNAVAILABLE_CHILD_WITHOUT_PARENT);
                            }
                        });
                    }
                },Color.RED);
    }
}
