/*
 * Checks whether purchases are allowed at all, first on the device and then on the server. On API
 * 18 and above, a user restriction forbidding account changes ends the check with
 * UNAVAILABLE_RESTRICTED_PROFILE. Otherwise, and on older devices, the server's purchase status
 * decides between AVAILABLE and UNAVAILABLE_SERVER_SETTING. Request failures map to ERROR_NETWORK,
 * ERROR_SERVER or ERROR_UNKNOWN, so the listener receives one result per call.
 */
package com.norlanex.link.purchase.availability;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.api.PurchaseApiProvider;
import com.norlanex.link.purchase.model.PurchaseStatus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingAvailabilityChecker {
    private final Activity activity;
    private final AimingLinkPurchase.AvailableListenerSetting listener;

    public SettingAvailabilityChecker(Activity activity, AimingLinkPurchase.AvailableListenerSetting listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void checkAvailability(){
        // Check restricted profile (API >= 18 only).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            AimingLinkLogger.info("LinkLib","Check Restricted Profile (API Level >= 18)");
            // UserManager.getUserRestrictions exists only from API 18, which is why this block
            // sits behind the version check.
            UserManager userManager = (UserManager)activity.getSystemService(Context.USER_SERVICE);
            Bundle restrictions = userManager.getUserRestrictions();
            // DISALLOW_MODIFY_ACCOUNTS defaults to false when absent, so an unrestricted user
            // falls through to the server check.
            boolean isUnavailable = restrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
            if (isUnavailable) {
                AimingLinkLogger.info("LinkLib", "RestrictedProfile");
                listener.onResult(AimingLinkPurchase.AvailableResultSetting.UNAVAILABLE_RESTRICTED_PROFILE);
                // Returning here skips the server request, so the listener is called only once.
                return;
            } else {
                AimingLinkLogger.info("LinkLib","Non RestrictedProfile");
            }
        }

        // Ask the server whether purchase is enabled.
        fetchPurchaseStatus();
    }

    private void fetchPurchaseStatus(){
        AimingLinkGlobal global = AimingLinkGlobal.getInstance();
        PurchaseApiProvider.getService(global.getLinkBaseUrl()).getPurchaseStatus(new Callback<PurchaseStatus>() {
            @Override
            public void success(PurchaseStatus purchaseStatus, Response response) {
                handleStatus(purchaseStatus,response);
            }

            public void handleStatus(PurchaseStatus purchaseStatus, Response response) {
                // The enabled flag in the server's response alone picks between the two results.
                if(purchaseStatus.isEnabled()){
                    listener.onResult(AimingLinkPurchase.AvailableResultSetting.AVAILABLE);
                } else{
                    listener.onResult(AimingLinkPurchase.AvailableResultSetting.UNAVAILABLE_SERVER_SETTING);
                }
            }

            @Override
            public void failure(RetrofitError purchaseStatus) {
                // Starts as ERROR_UNKNOWN, so any failure kind other than NETWORK or HTTP, such as
                // a conversion error, still reports a result.
                AimingLinkPurchase.AvailableResultSetting result = AimingLinkPurchase.AvailableResultSetting.ERROR_UNKNOWN;
                if(purchaseStatus.getKind() == RetrofitError.Kind.NETWORK){
                    result = AimingLinkPurchase.AvailableResultSetting.ERROR_NETWORK;

                } else if(purchaseStatus.getKind() == RetrofitError.Kind.HTTP){
                    // Every HTTP status, whatever its code, is reported as ERROR_SERVER.
                    result = AimingLinkPurchase.AvailableResultSetting.ERROR_SERVER;
                }
                listener.onResult(result);
            }
        });
    }
}
