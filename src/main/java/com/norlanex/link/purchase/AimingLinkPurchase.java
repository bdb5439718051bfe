package com.norlanex.link.purchase;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.purchase.availability.AgeCheckFlow;
import com.norlanex.link.purchase.availability.AgeConfirmChecker;
import com.norlanex.link.purchase.availability.BirthDateRequest;
import com.norlanex.link.purchase.availability.PurchaseFlow;
import com.norlanex.link.purchase.availability.SettingAvailabilityChecker;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.util.Purchase;

import java.util.HashMap;
import java.util.List;

/**
 * Entry point for the purchase workflow. One PurchaseFlow is kept per Activity, and the Activity
 * passed in is the key every later call uses to find its flow.
 */
public class AimingLinkPurchase {
    /**
     * Keyed by Activity identity. onDestroy disposes the flow and removes its entry, so a later
     * initialize() with the same Activity creates a new flow.
     */
    private static final HashMap<Activity,PurchaseFlow> activePurchases = new HashMap<Activity,PurchaseFlow>();
    /**
     * Return the results of availability check by setting.
     */
    public enum AvailableResultSetting {
        UNAVAILABLE_RESTRICTED_PROFILE,
        ERROR_NETWORK,
        ERROR_SERVER,
        ERROR_UNKNOWN,
        UNAVAILABLE_SERVER_SETTING,
        AVAILABLE
    }

    /**
     * Listen availability check by setting.
     */
    public interface AvailableListenerSetting {
        void onResult(AvailableResultSetting result);
    }

    /**
     * Return the results of availability check by age or age confirmation.
     */
    public enum AvailableResultAge {
        ERROR_NETWORK,
        ERROR_SERVER,
        ERROR_LINKUSER_NOT_FOUND,
        ERROR_UNKNOWN,
        UNAVAILABLE_CHILD_WITHOUT_PARENT,
        UNAVAILABLE_CANCELED,
        AVAILABLE,
        REGISTERED
    }

    /**
     * Listen availability check by age or age confirmation.
     */
    public interface AvailableListenerAge {
        void onResult(AvailableResultAge result);
    }

    /**
     * Return the results of purchase.
     */
    public enum BuyResult {
        ERROR_NETWORK,
        ERROR_INVALID_RESPONSE,
        ERROR_LINK_USER_NOT_FOUND,
        ERROR_NOT_FOUND,
        ERROR_INCORRECT_RECEIPT,
        ERROR_RETRY_LIMIT_EXCEEDED,
        ERROR_LINK_SERVER_PURCHASE_DISABLED,
        ERROR_GAME_SERVER_DELIVER_FAILED,
        ERROR_EXTERNAL_SERVICE_UNAVAILABLE,
        ERROR_GOOGLE_PURCHASE_FAILURE,
        ERROR_INVALID_PAYLOAD,
        ERROR_CONSUME_FAILURE,
        ERROR_UNKNOWN,
        ERROR_INVENTORY_FAILURE_FOR_RESTORE,
        ERROR_NO_NEED_TO_RESTORE,
        ERROR_DIFFERENT_LINK_AUTH_TOKEN,
        RESTORE_FINISHED,
        ERROR_PROCESS_CONFLICTED
    }

    /**
     * Listen the results of purchase.
     */
    public interface BuyListener {
        void onInitializeSuccess();
        void onInitializeFailure(String message);
        void onRestoreBegin();
        void onRestoreFinished(BuyResult status, String message, List<Purchase> restoredList, List<Purchase> failedList);
        void onBuySuccess(String productId, String payload, boolean viaRestore);
        void onBuyFailure(BuyResult status, String message);
    }

    public interface FetchProductsListener {
        void onSuccess(List<ProductInfo> productInfoList);
        void onFailure(String message);
    }

    public enum RequestBirthDateResult {
        ERROR_NETWORK,
        ERROR_SERVER,
        ERROR_UNKNOWN,
        ERROR_NOT_REGISTERED,
        ERROR_LINK_USER_NOT_FOUND
    }

    public interface RequestBirthDateListener {
        void onSuccess(int birthYear, int birthMonth);
        void onFailure(RequestBirthDateResult status, String detailMessage);
    }

    /**
     * Check the availability of purchase by setting.
     */
    public static void checkAvailableBySetting(Activity context, AvailableListenerSetting listener) {
        AimingLinkLogger.logMethodName();
        new SettingAvailabilityChecker(context,listener).checkAvailability();
    }

    /**
     * Check the availability of purchase by age or age confirmation.
     */
    public static void checkAvailableByAge(Activity context, AvailableListenerAge listener) throws IllegalStateException{
        AimingLinkLogger.logMethodName();

        // AuthToken is required to call this method.
        String token = AimingLinkAuth.getLinkAuthToken(context);
        if (TextUtils.isEmpty(token)) {
            throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }

        new AgeConfirmChecker(context,listener).checkAge();
    }

    /**
     * Initialize internal state of purchase workflow. Must be called before buyProduct().
     */
    public static void initialize(Activity context, BuyListener listener) {
        AimingLinkLogger.logMethodName();
        PurchaseFlow flow = activePurchases.get(context);
        if (flow == null) {
            flow = new PurchaseFlow(context, listener);
            // Registered before initialize() runs, so calls made from within initialization
            // already find this flow.
            activePurchases.put(context,flow);
            flow.initialize();
        } else {
            flow.setBuyListener(listener);
        }
    }

    /**
     * Start to restore past products. Must call this method after initialize().
     */
    public static void restoreProducts(Activity context) throws IllegalStateException{
        AimingLinkLogger.logMethodName();
        String token = AimingLinkAuth.getLinkAuthToken(context);
        if (TextUtils.isEmpty(token)) {
            throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }

        PurchaseFlow flow = activePurchases.get(context);
        if (flow == null) {
            throw new IllegalStateException("You must call AimingLinkPurchase.initialize() at first.");
        }
        flow.restorePurchases();
    }

    /**
     * Start to buy a product.
     */
    public static void buyProduct(Activity context, String productId, String payload) throws IllegalStateException{
        AimingLinkLogger.logMethodName();
        String token = AimingLinkAuth.getLinkAuthToken(context);
        if (TextUtils.isEmpty(token)) {
            throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }

        PurchaseFlow flow = activePurchases.get(context);
        if (flow == null) {
            throw new IllegalStateException("You must call AimingLinkPurchase.initialize() at first.");
        }
        flow.startPurchase(productId,payload);
    }

    /**
     * Needs a prior initialize() for this Activity but no LinkAuthToken.
     */
    public static void fetchStoreProducts(Activity context, final List<String> productIds, final FetchProductsListener listener) throws IllegalStateException{
        AimingLinkLogger.logMethodName();
        PurchaseFlow flow = activePurchases.get(context);
        if (flow == null) {
            throw new IllegalStateException("You must call AimingLinkPurchase.initialize() at first.");
        }
        flow.fetchProducts(productIds, listener);
    }

    /**
     * Needs a LinkAuthToken. A new request object is made on each call, and nothing is stored
     * here.
     */
    public static void requestBirthDate(Activity context, RequestBirthDateListener listener) throws IllegalStateException{
        // AuthToken is required to call this method.
        String token = AimingLinkAuth.getLinkAuthToken(context);
        if (TextUtils.isEmpty(token)) {
            throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }

        BirthDateRequest request = new BirthDateRequest(context,listener);
        request.requestBirthDate();
    }

    /**
     * Start to check age of the user and allow to input the age if it's needed.
     */
    public static void inputAge(Activity context, AvailableListenerAge listener) {
        AimingLinkLogger.logMethodName();

        // AuthToken is required to call this method.
        String token = AimingLinkAuth.getLinkAuthToken(context);
        if (TextUtils.isEmpty(token)) {
            throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }

        AgeCheckFlow flow = new AgeCheckFlow(context, listener);
        flow.startAgeCheck();
    }

    /**
     * If you want to stop and cancel purchase process, call this method.
     */
    public static void onDestroy(Activity context) {
        AimingLinkLogger.logMethodName();
        PurchaseFlow flow = activePurchases.remove(context);
        if (flow != null) {
            flow.dispose();
        }
    }

    /**
     * Call this method in onActivityResult() of Activity.
     * @return true if this purchase process handle the activity result
     */
    public static boolean onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        AimingLinkLogger.logMethodName();
        PurchaseFlow flow = activePurchases.get(context);
        return flow != null && flow.handleActivityResult(requestCode,resultCode,data);
    }
}
