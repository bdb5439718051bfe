/*
 * Runs the age availability check used before a purchase. It builds an AgeAvailabilityChecker with
 * the activity and listener, then starts it with checkAgeStatus().
 */
package com.norlanex.link.purchase.availability;

import android.app.Activity;

import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.model.PurchaseAge;

import retrofit.client.Response;

public class AgeCheckFlow {
    private final Activity activity;

    private final AimingLinkPurchase.AvailableListenerAge ageListener;


    public AgeCheckFlow(Activity activity, AimingLinkPurchase.AvailableListenerAge ageListener) {
        this.activity = activity;
        this.ageListener = ageListener;
    }

    public void startAgeCheck() {
        // Both a fetched age and a submitted age are reported to the listener as REGISTERED. The
        // same listener is also passed to the checker itself.
        AgeAvailabilityChecker ageChecker = new AgeAvailabilityChecker(activity, ageListener, new AgeAvailabilityChecker.ResponseHandler() {
            @Override
            public void onFetchedAge(PurchaseAge ageResponse, Response response) {
                ageListener.onResult(AimingLinkPurchase.AvailableResultAge.REGISTERED);
            }

            @Override
            public void onSubmittedAge(PurchaseAge ageResponse, Response response) {
                ageListener.onResult(AimingLinkPurchase.AvailableResultAge.REGISTERED);
            }
        });

        ageChecker.checkAgeStatus();
    }
}
