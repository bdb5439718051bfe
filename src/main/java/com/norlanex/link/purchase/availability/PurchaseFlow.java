/*
 * Runs Google Play in-app billing for one Activity and reports every outcome through a
 * BuyListener. initialize() must succeed before restorePurchases(), startPurchase() or
 * fetchProducts(), because they use the helper it creates. The Activity must also forward
 * onActivityResult to handleActivityResult(). A purchase gets a server order id, runs Google's
 * flow with it as payload, is stored in the static pendingPurchases map, is verified by the
 * server, then is consumed in one batch once every record is verified. A restore feeds all
 * inventory purchases into the same store, verify and consume path, and purchaseState allows only
 * one flow at a time.
 */
package com.norlanex.link.purchase.availability;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.TextHelper;
import com.norlanex.link.common.request.ErrorResponse;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.LicenseKeyDecrypt;
import com.norlanex.link.purchase.api.PurchaseApiProvider;
import com.norlanex.link.purchase.model.LinkOrderId;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.model.PurchaseOrderIdRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersResponse;
import com.norlanex.link.purchase.util.IabHelper;
import com.norlanex.link.purchase.util.IabResult;
import com.norlanex.link.purchase.util.Inventory;
import com.norlanex.link.purchase.util.Purchase;
import com.norlanex.link.purchase.util.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Drives Google Play in-app purchases: setup, purchase, server-side verification,
 * consumption and restoration of pending purchases.
 *
 * @see #restorePurchases()
 */
public class PurchaseFlow {

    /**
     * Purchases keyed by developer payload that still need server verification
     * and consumption on Google Play.
     */
    private static final ConcurrentHashMap<String, PurchaseRecord> pendingPurchases = new ConcurrentHashMap<String, PurchaseRecord>();


    /**
     * Serves as context for the helper, as the source of the package name for the SKU query, and
     * for reading the link auth token.
     */
    private final Activity activity;

    /**
     * Only from NONE can startPurchase or restorePurchases begin. Each flow returns to NONE
     * through failPurchase, finishRestore or the end of consumeListener.
     */
    enum PurchaseState {
        NONE,
        PURCHASING,
        RESTORING
    }

    /**
     * Read each time a callback fires, so it must be non-null whenever a flow can report.
     */
    private AimingLinkPurchase.BuyListener buyListener;

    /**
     * Besides blocking a second flow, this decides whether consume results end in
     * onRestoreFinished or onBuyFailure.
     */
    private PurchaseState purchaseState = PurchaseState.NONE;


    /**
     * The IabHelper created in initialize().
     */
    private IabHelper iabHelper;


    /**
     * Only stores its arguments; the billing helper does not exist until initialize() is called.
     */
    public PurchaseFlow(Activity activity, AimingLinkPurchase.BuyListener buyListener) {
        this.activity = activity;
        this.buyListener = buyListener;
    }

    /**
     * Because callbacks read the field when they fire, a replaced listener also receives results
     * of flows already in progress.
     */
    public void setBuyListener(AimingLinkPurchase.BuyListener buyListener) {
        this.buyListener = buyListener;
    }

    /**
     * Creates the IabHelper and starts its setup; the result is reported through
     * BuyListener's onInitializeSuccess() or onInitializeFailure().
     */
    public void initialize() {
        // Decodes the globally configured base64 value into the key string the helper uses for
        // signature checks.
        String publicLicenseKey = LicenseKeyDecrypt.decodePublicLicenseKey(AimingLinkGlobal.getInstance().getBase64PublicKey());

        // Create the helper, passing it our context and the public key to verify signatures
        AimingLinkLogger.info("LinkLib", "Creating IAB helper.");
        iabHelper = new IabHelper(activity, publicLicenseKey);

        // The helper's logging follows the library logger's debug setting.
        iabHelper.enableDebugLogging(AimingLinkLogger.isDebugEnabled());

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        AimingLinkLogger.info("LinkLib", "Starting setup.");
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                AimingLinkLogger.info("LinkLib", "Setup finished.");

                // onInitializeSuccess is reached only when setup succeeded and dispose() has not
                // cleared the helper in the meantime.
                if (!result.isSuccess()) {
                    buyListener.onInitializeFailure("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) {
                    buyListener.onInitializeFailure("helper disposed");
                    return;
                }
                AimingLinkLogger.info("LinkLib", "Initial inventory query finished; enabling main UI.");
                buyListener.onInitializeSuccess();
            }
        });
    }

    /**
     * Queries Google Play for previously made purchases and processes them again.
     */
    public void restorePurchases() {
        // A purchase or restore already in progress makes this call report
        // ERROR_PROCESS_CONFLICTED through onRestoreFinished. The running flow's state is left as
        // it is.
        if (purchaseState != PurchaseState.NONE) {
            notifyProcessConflict(PurchaseState.RESTORING);
            return;
        }

        AimingLinkLogger.info("LinkLib", "Setup successful. Querying inventory.");
        buyListener.onRestoreBegin();

        // Set before the async query, so a startPurchase during the query is rejected and later
        // verification and consume results are reported as restore results.
        purchaseState = PurchaseState.RESTORING;
        iabHelper.queryInventoryAsync(inventoryListener);
    }


    /**
     * Disposes the IabHelper.
     */
    public void dispose() {
        if (iabHelper != null) {
            iabHelper.dispose();
        }

        // The async listeners test this field for null to drop results that arrive after disposal.
        iabHelper = null;
    }


    /**
     * Calling this method in Activity's onActivityResult passes the result on to the IabHelper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        AimingLinkLogger.info("linklib", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Returns false when the helper is gone or does not claim the request, so the Activity can
        // handle the result itself.
        if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            AimingLinkLogger.info("linklib", "onActivityResult handled by IABUtil.");
            return true;
        }

        return false;
    }


    /**
     * Receives the inventory for restorePurchases. A failed query and an empty inventory both end
     * the restore with empty lists and reset purchaseState to NONE.
     */
    private final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            AimingLinkLogger.info("LinkLib", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) {
                return;
            }

            if (result.isFailure()) {
                finishRestore(AimingLinkPurchase.BuyResult.ERROR_INVENTORY_FAILURE_FOR_RESTORE, "Failed to query inventory: " + result, emptyPurchaseList(), emptyPurchaseList());
                return;
            }

            List<Purchase> allPurchases = inventory.getAllPurchases();

            // Owning nothing on Google Play is reported as ERROR_NO_NEED_TO_RESTORE rather than as
            // a finished restore.
            if (allPurchases.size() == 0) {
                finishRestore(AimingLinkPurchase.BuyResult.ERROR_NO_NEED_TO_RESTORE, "Restore item does not exist" + result, emptyPurchaseList(), emptyPurchaseList());
                return;
            }

            processInventory(result, inventory);
        }
    };

    /**
     * Processes inventory found by inventoryListener
     * @param result
     * @param inventory
     */
    private void processInventory(IabResult result, Inventory inventory) {

        // Every purchase is stored as not ready before any verification starts. Otherwise a fast
        // first reply could find only its own record, see it ready, and consume before the others
        // were recorded.
        List<Purchase> allPurchases = inventory.getAllPurchases();

        for (Purchase purchase : allPurchases) {
            // Purchases with a blank payload are skipped here and in the loop below, so they are
            // never stored, verified or consumed.
            if (purchase != null && isPayloadValid(purchase)) {
                AimingLinkLogger.info("LinkLib", "We have " + purchase.getSku() + ". Consuming it.");
                PurchaseRecord purchaseRecord = new PurchaseRecord(purchase, false, false);
                storePurchase(purchase.getDeveloperPayload(), purchaseRecord);
            }
        }

        for (Purchase purchase : allPurchases) {
            if (purchase != null && isPayloadValid(purchase)) {
                // Each purchase is verified separately, and each reply updates its record and
                // calls consumePendingPurchases, which acts only once the last record is ready.
                // For example, with purchases A and B, A succeeding leaves B not ready, so nothing
                // is consumed. When B then fails, it becomes ready but not consumable, and only A
                // is sent to Google.
                verifyPurchaseWithServer(purchase, new PurchaseCallback() {
                    @Override
                    public void onPurchaseSuccess(Purchase purchase, String gameInfo, boolean newlyGranted) {
                        PurchaseRecord purchaseRecord = new PurchaseRecord(purchase, true, true, gameInfo, newlyGranted);
                        storePurchase(purchase.getDeveloperPayload(), purchaseRecord);
                        consumePendingPurchases();
                    }

                    @Override
                    public void onPurchaseFailure(Purchase purchase, AimingLinkPurchase.BuyResult buyResult, String message) {
                        PurchaseRecord purchaseRecord = new PurchaseRecord(purchase, true, false);
                        storePurchase(purchase.getDeveloperPayload(), purchaseRecord);
                        // A rejected purchase is reported at once but kept as ready, so it no
                        // longer blocks consumption of the others.
                        buyListener.onBuyFailure(buyResult, message);
                        consumePendingPurchases();
                    }
                });
            }
        }
    }

    /**
     * Returns true when every record holding a purchase has been answered by the server. Records
     * with a null purchase are ignored, and an empty map gives true.
     */
    private boolean isAllPurchasesReady() {

        boolean flag = true;

        for (String key : pendingPurchases.keySet()) {
            PurchaseRecord purchaseRecord = getPurchaseRecord(key);
            if (purchaseRecord.getPurchase() != null && !purchaseRecord.isReady()) {
                flag = false;
                break;
            }
        }

        return flag;
    }

    /**
     * Consumes the pending purchases on Google Play once all of them were verified by the server.
     */
    private void consumePendingPurchases() {

        // An empty map ends the current flow with ERROR_CONSUME_FAILURE, through the restore or
        // purchase channel depending on purchaseState.
        if (pendingPurchases == null || pendingPurchases.size() == 0) {
            AimingLinkLogger.error("LinkLib", "Purchase info is not exist!");
            if (purchaseState == PurchaseState.RESTORING) {
                finishRestore(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE, "Purchase info is not exist", emptyPurchaseList(), emptyPurchaseList());
            } else {
                failPurchase(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE, "Error while consuming");
            }
            return;
        }

        // While any record still awaits the server this call does nothing, so the last
        // verification reply to arrive is the one that triggers consumption.
        if (isAllPurchasesReady()) {

            List<Purchase> consumeablePurchases = new ArrayList<Purchase>();
            List<Purchase> consumedPurchases = new ArrayList<Purchase>();

            // Accepted records go to the consume batch. Rejected ones, including any left in the
            // static map by earlier flows, go to consumedPurchases.
            for (String key : pendingPurchases.keySet()) {
                PurchaseRecord purchaseRecord = getPurchaseRecord(key);
                if (purchaseRecord.getPurchase() != null && purchaseRecord.isConsumable()) {
                    consumeablePurchases.add(purchaseRecord.getPurchase());
                } else {
                    consumedPurchases.add(purchaseRecord.getPurchase());
                }
            }

            if (consumeablePurchases.size() > 0) {
                try {
                    // All consumable purchases are sent to Google in one call, and the outcome
                    // arrives in consumeListener.
                    iabHelper.consumeAsync(consumeablePurchases, consumeListener);
                } catch (Exception e) {
                    // A synchronous exception from the helper ends the flow with
                    // ERROR_CONSUME_FAILURE and resets purchaseState to NONE.
                    if (purchaseState == PurchaseState.RESTORING) {
                        finishRestore(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE, "Error while consuming: " + e.getMessage(), emptyPurchaseList(), emptyPurchaseList());
                    } else {
                        failPurchase(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE, "Error while consuming: " + e.getMessage());
                    }
                }
            } else {
                // With nothing to consume, a restore still ends as RESTORE_FINISHED and lists the
                // rejected records as consumedPurchases. A purchase is reported as a consume
                // failure.
                if (purchaseState == PurchaseState.RESTORING) {
                    finishRestore(AimingLinkPurchase.BuyResult.RESTORE_FINISHED, "Error while consuming", consumeablePurchases, consumedPurchases);
                } else {
                    failPurchase(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE, "Error while consuming");
                }
            }
        }
    }

    /**
     * Handles the batched consume result. It reports each purchase, drops successfully consumed
     * ones from the map, and ends the flow by resetting purchaseState.
     */
    private final IabHelper.OnConsumeMultiFinishedListener consumeListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) {
                return;
            }

            List<Purchase> consumeablePurchases = new ArrayList<Purchase>();
            List<Purchase> consumedPurchases = new ArrayList<Purchase>();

            // consumedPurchases starts as every pending purchase, and each successful consume
            // below moves its purchase into consumeablePurchases. After the loop,
            // consumeablePurchases holds what was consumed now and consumedPurchases holds what
            // remains.
            for (String key : pendingPurchases.keySet()) {
                PurchaseRecord purchaseRecord = getPurchaseRecord(key);
                consumedPurchases.add(purchaseRecord.getPurchase());
            }

            for (int i = 0; i < purchases.size(); i++) {

                Purchase purchase = purchases.get(i);
                // results is read by the same index as purchases, so it must match it in order and
                // be at least as long.
                IabResult result = results.get(i);

                AimingLinkLogger.info("LinkLib", "Consumption finished. Purchase: " + purchase + ", result: " + result);

                // Only proceed if the sku was consumed successfully.
                if (result.isSuccess()) {
                    AimingLinkLogger.info("LinkLib", "Consumption successful. Provisioning.");
                    AimingLinkLogger.info("LinkLib", "--------\n"
                        + "time: " + purchase.getPurchaseTime() + "\n"
                        + "state: " + purchase.getPurchaseState() + "\n"
                        + "--------\n"
                        + "sku: " + purchase.getSku() + "\n"
                        + "order-id: " + purchase.getOrderId() + "\n"
                        + "item-type: " + purchase.getItemType() + "\n"
                        + "--------\n"
                        + "payload: " + purchase.getDeveloperPayload() + "\n"
                        + "token: " + purchase.getToken() + "\n"
                        + "signature: " + purchase.getSignature() + "\n"
                        + "--------\n"
                        + purchase.getOriginalJson() + "\n");

                    // The record is looked up by payload to recover the gameInfo and newlyGranted
                    // values set during server verification.
                    PurchaseRecord purchaseRecord = getPurchaseRecord(purchase.getDeveloperPayload());
                    if (purchaseRecord != null) {
                        // Notify the client and drop the purchase from the pending ones.
                        buyListener.onBuySuccess(purchase.getSku(), purchaseRecord.getGameInfo(), purchaseRecord.isNewlyGranted());
                        pendingPurchases.remove(purchase.getDeveloperPayload());
                        consumeablePurchases.add(purchase);
                        consumedPurchases.remove(purchase);
                    } else {
                        // When no record is found, the consumed purchase is reported as a failure
                        // and nothing is removed from the map.
                        buyListener.onBuyFailure(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE, "Cannot find purchase information!");
                    }

                } else {
                    // handle error
                    buyListener.onBuyFailure(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE, "Error while consuming: " + result);
                }
            }

            // Only a restore gets a final summary; a purchase has already been reported item by
            // item through onBuySuccess or onBuyFailure.
            if (purchaseState == PurchaseState.RESTORING) {
                buyListener.onRestoreFinished(AimingLinkPurchase.BuyResult.RESTORE_FINISHED, "Restore completed", consumeablePurchases, consumedPurchases);
            }

            // This reset ends purchase and restore flows alike, after every callback above has
            // run.
            purchaseState = PurchaseState.NONE;
        }
    };

    /**
     * Fetches the product details for the given product ids from Google Play.
     */
    public void fetchProducts(final List<String> productIds, final AimingLinkPurchase.FetchProductsListener listener) {
        // The Play query runs in an AsyncTask's background thread, and the listener is called on
        // the main thread from onPostExecute.
        new AsyncTask<String, Void, List<ProductInfo>>() {
            // Written on the background thread and read in onPostExecute, hence volatile; it
            // carries the reason whenever the result is null.
            volatile String errorMessage = "";
            @Override
            protected List<ProductInfo> doInBackground(String... params) {
                // execute() is called with no arguments, so params is empty and queryDetails reads
                // the captured productIds instead.
                return queryDetails(params);
            }
            @Override
            protected void onPostExecute(List<ProductInfo> productInfos) {
                deliverResult(productInfos);
            }

            /**
             * Runs on the background thread.
             */
            protected List<ProductInfo> queryDetails(String... skus) {
                Bundle querySkus = new Bundle();
                ArrayList<String> skuListStrings = new ArrayList<String>(productIds);
                querySkus.putStringArrayList("ITEM_ID_LIST", skuListStrings);
                Bundle skuDetails;
                try {
                    // Calls the Play billing service with API version 3 and item type inapp. If
                    // initialize() has not run, the resulting exception is caught here and
                    // reported as a failure.
                    skuDetails = iabHelper.mService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
                } catch (Exception e) {
                    AimingLinkLogger.error("LinkLib", "error occur", e);
                    errorMessage = e.getMessage();
                    return null;
                }
                // A reply without DETAILS_LIST is a failure, while an empty DETAILS_LIST yields an
                // empty list and onSuccess.
                if (skuDetails.containsKey("DETAILS_LIST")) {
                    List<ProductInfo> productInfos = new ArrayList<ProductInfo>();
                    for (String packageInfo : skuDetails.getStringArrayList("DETAILS_LIST")) {
                        try {
                            SkuDetails productDetail = new SkuDetails("inapp", packageInfo);
                            productInfos.add(new ProductInfo(productDetail.getSku(), productDetail.getPrice(), productDetail.getTitle(), productDetail.getDescription(),
                                productDetail.getPriceCurrencyCode(), productDetail.getPriceAmountMicros()));
                        } catch (JSONException e) {
                            // A single unparsable entry discards the whole result instead of
                            // returning the entries parsed so far.
                            AimingLinkLogger.error("LinkLib", "Error occur", e);
                            errorMessage = e.getMessage();
                            return null;
                        }
                    }
                    return productInfos;
                }
                errorMessage = "getSkuDetails does not contain RESPONSE_GET_SKU_DETAILS_LIST key";
                AimingLinkLogger.info("linklib", errorMessage);
                return null;
            }


            protected void deliverResult(List<ProductInfo> productInfos) {
                // null is the failure signal from queryDetails, and every null path there sets
                // errorMessage first.
                if (productInfos == null) {
                    listener.onFailure(errorMessage);
                }else {
                    listener.onSuccess(productInfos);
                }
            }
        }.execute();
    }

    /**
     * Requests a link order id from the server and then starts Google's purchase flow
     * with that id as the developer payload.
     */
    public void startPurchase(final String skuId, final String gameInfo) {

        // A conflict is reported through onBuyFailure and leaves the running flow's state
        // untouched.
        if (purchaseState != PurchaseState.NONE) {
            notifyProcessConflict(PurchaseState.PURCHASING);
            return;
        }

        // Set before the network call, so a second purchase or a restore started while the order
        // id is pending is rejected.
        purchaseState = PurchaseState.PURCHASING;

        // Get the link order id from the server; it is used as the developer payload.
        PurchaseApiProvider.getService(
            AimingLinkGlobal.getInstance().getLinkBaseUrl()
        ).postPurchaseOrdersIdentifier(new PurchaseOrderIdRequestBody(
            AimingLinkAuth.getLinkAuthToken(activity),
            gameInfo
        ), new Callback<LinkOrderId>() {

            @Override
            public void success(LinkOrderId linkOrderId, Response response) {
                handleOrderId(linkOrderId, response);
            }

            public void handleOrderId(LinkOrderId linkOrderId, Response response) {

                // A blank order id cannot serve as payload, because isPayloadValid would reject
                // the purchase later.
                if (TextHelper.isBlank(linkOrderId.getId())) {
                    failPurchase(AimingLinkPurchase.BuyResult.ERROR_INVALID_RESPONSE, "Link Order Id is invalid!");
                    return;
                }

                String payload = linkOrderId.getId();

                AimingLinkLogger.info("LinkLib", "payload(link_order_id) = " + payload);

                try {
                    // 10001 is the request code for the purchase activity. The Activity must pass
                    // its onActivityResult to handleActivityResult for the helper to receive the
                    // purchase result.
                    iabHelper.launchPurchaseFlow(activity, skuId, 10001, purchaseFinishedListener, payload);
                } catch (Exception e) {
                    // A synchronous exception from the helper ends the purchase and resets
                    // purchaseState to NONE.
                    failPurchase(AimingLinkPurchase.BuyResult.ERROR_GOOGLE_PURCHASE_FAILURE, "Other purchase flow is being processed: " + e.getMessage());
                }


            }

            @Override
            public void failure(RetrofitError error) {

                AimingLinkPurchase.BuyResult buyResult;

                // Any error kind or HTTP status not matched below stays ERROR_UNKNOWN; for
                // example, an HTTP 500 here becomes ERROR_UNKNOWN.
                buyResult = AimingLinkPurchase.BuyResult.ERROR_UNKNOWN;

                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    buyResult = AimingLinkPurchase.BuyResult.ERROR_NETWORK;
                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                    switch (error.getResponse().getStatus()) {
                        case 404:
                            buyResult = AimingLinkPurchase.BuyResult.ERROR_LINK_USER_NOT_FOUND;
                            break;
                        case 503:
                            // For a 503, the body is parsed as ErrorResponse. Content
                            // purchase/disabled maps to ERROR_LINK_SERVER_PURCHASE_DISABLED, and
                            // any other content maps to ERROR_RETRY_LIMIT_EXCEEDED.
                            ErrorResponse errorResponse = (ErrorResponse)error.getBodyAs(ErrorResponse.class);

                            if (errorResponse.getErrorContent().equalsIgnoreCase("purchase/disabled")) {
                                buyResult = AimingLinkPurchase.BuyResult.ERROR_LINK_SERVER_PURCHASE_DISABLED;
                            } else {
                                buyResult = AimingLinkPurchase.BuyResult.ERROR_RETRY_LIMIT_EXCEEDED;
                            }
                            break;
                    }
                }

                failPurchase(buyResult, error.getMessage());
            }
        });
    }

    /**
     * This callback is invoked after the Purchase on Google side.
     * The payload identifies the order of each purchase.
     */
    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) {
                return;
            }

            if (result.isFailure()) {
                failPurchase(AimingLinkPurchase.BuyResult.ERROR_GOOGLE_PURCHASE_FAILURE, "Error purchasing: " + result);
                return;
            }

            // A purchase with a blank payload is rejected before anything is stored or sent to the
            // server.
            if (!isPayloadValid(purchase)) {
                failPurchase(AimingLinkPurchase.BuyResult.ERROR_INVALID_PAYLOAD, "Error purchasing. Authenticity verification failed.");
                return;
            }

            AimingLinkLogger.info("LinkLib", "Purchase successful.");


            AimingLinkLogger.info("LinkLib", "purchased " + purchase.getSku());

            AimingLinkLogger.info("LinkLib", "payload " + purchase.getDeveloperPayload());

            // Stored as not ready first, so consumePendingPurchases waits for this purchase even
            // if another record's reply arrives earlier.
            PurchaseRecord purchaseRecord = new PurchaseRecord(purchase, false, false);
            storePurchase(purchase.getDeveloperPayload(), purchaseRecord);



            // Verify the purchase with the server before consuming it.
            verifyPurchaseWithServer(purchase, new PurchaseCallback() {
                @Override
                public void onPurchaseSuccess(Purchase purchase, String gameInfo, boolean newlyGranted) {
                    // A verified purchase becomes ready and consumable, carrying the server's
                    // gameInfo and newlyGranted for the later onBuySuccess.
                    PurchaseRecord purchaseRecord = new PurchaseRecord(purchase, true, true, gameInfo, newlyGranted);
                    storePurchase(purchase.getDeveloperPayload(), purchaseRecord);
                    consumePendingPurchases();
                }

                @Override
                public void onPurchaseFailure(Purchase purchase, AimingLinkPurchase.BuyResult buyResult, String message) {
                    // A rejected purchase is kept as ready but not consumable.
                    // consumePendingPurchases still runs, so the other ready records can be
                    // consumed and the flow can end.
                    PurchaseRecord purchaseRecord = new PurchaseRecord(purchase, true, false);
                    storePurchase(purchase.getDeveloperPayload(), purchaseRecord);
                    buyListener.onBuyFailure(buyResult, message);
                    consumePendingPurchases();
                }
            });
        }
    };

    /**
     * Sends the purchase's original JSON, signature and payload, with the link auth token, to the
     * server and maps the reply onto callback. It changes neither the map nor purchaseState
     * itself.
     */
    private void verifyPurchaseWithServer(final Purchase purchase, final PurchaseCallback callback) {
        PurchaseApiProvider.getService(
            AimingLinkGlobal.getInstance().getLinkBaseUrl()
        ).postPurchaseOrders(new PurchaseOrdersRequestBody(
                AimingLinkAuth.getLinkAuthToken(activity), purchase.getOriginalJson(), purchase.getSignature(), purchase.getDeveloperPayload()),
            new Callback<PurchaseOrdersResponse>() {

                @Override
                public void success(PurchaseOrdersResponse ordersResponse, Response response) {
                    handleResponse(ordersResponse, response);
                }

                public void handleResponse(PurchaseOrdersResponse ordersResponse, Response response) {
                    // Status 200 marks the purchase as newly granted and 201 as not; any other
                    // success status calls neither callback method.
                    switch (response.getStatus()) {
                        case 200:
                            callback.onPurchaseSuccess(purchase, ordersResponse.getGameInfo(), true);
                            break;
                        case 201:
                            callback.onPurchaseSuccess(purchase, ordersResponse.getGameInfo(), false);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    AimingLinkPurchase.BuyResult buyResult;
                    // Kinds and statuses not matched below stay ERROR_UNKNOWN.
                    buyResult = AimingLinkPurchase.BuyResult.ERROR_UNKNOWN;
                    if (error.getKind() == RetrofitError.Kind.NETWORK) {
                        buyResult = AimingLinkPurchase.BuyResult.ERROR_NETWORK;
                    } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                        int errorStatus = error.getResponse().getStatus();
                        // The error body is parsed for every HTTP status before the switch,
                        // although only the 400 and 503 cases read it.
                        ErrorResponse errorResponse = (ErrorResponse)error.getBodyAs(ErrorResponse.class);

                        switch (errorStatus) {
                            case 400:
                                // A 400 with content purchase/incorrect maps to
                                // ERROR_INCORRECT_RECEIPT, and any other 400 content maps to
                                // ERROR_DIFFERENT_LINK_AUTH_TOKEN.
                                if (errorResponse.getErrorContent().equalsIgnoreCase("purchase/incorrect")) {
                                    buyResult = AimingLinkPurchase.BuyResult.ERROR_INCORRECT_RECEIPT;
                                } else {
                                    buyResult = AimingLinkPurchase.BuyResult.ERROR_DIFFERENT_LINK_AUTH_TOKEN;
                                }
                                break;
                            case 404:
                                buyResult = AimingLinkPurchase.BuyResult.ERROR_NOT_FOUND;
                                break;
                            case 500:
                                buyResult = AimingLinkPurchase.BuyResult.ERROR_GAME_SERVER_DELIVER_FAILED;
                                break;
                            case 503:
                                if (errorResponse.getErrorContent().equalsIgnoreCase("purchase/disabled")) {
                                    buyResult = AimingLinkPurchase.BuyResult.ERROR_LINK_SERVER_PURCHASE_DISABLED;
                                } else {
                                    buyResult = AimingLinkPurchase.BuyResult.ERROR_EXTERNAL_SERVICE_UNAVAILABLE;
                                }
                                break;
                        }
                    }

                    callback.onPurchaseFailure(purchase, buyResult, error.getMessage());

                }
            }
        );
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    private boolean isPayloadValid(Purchase p) {
        // A payload counts as valid when it is not blank, which also guarantees a usable key for
        // pendingPurchases.
        return !TextHelper.isBlank(p.getDeveloperPayload());
    }

    /**
     * Holds the per-payload state in pendingPurchases: ready is set once the server has answered,
     * and consumable is set only when the server accepted the purchase.
     */
    class PurchaseRecord {

        private boolean ready;
        private Purchase purchase;
        private String gameInfo;
        private boolean newlyGranted;
        private boolean consumable;

        public String getGameInfo() {
            return gameInfo;
        }

        public boolean isNewlyGranted() {
            return newlyGranted;
        }

        public boolean isConsumable() {
            return consumable;
        }

        public Purchase getPurchase() {
            return purchase;
        }

        public boolean isReady() {
            return ready;
        }

        public PurchaseRecord(Purchase purchase, boolean ready, boolean consumable, String gameInfo, boolean newlyGranted) {
            super();
            this.purchase = purchase;
            this.gameInfo = gameInfo;
            this.newlyGranted = newlyGranted;
            this.consumable = consumable;
            this.ready = ready;
        }

        /**
         * Leaves gameInfo null and newlyGranted false; used for purchases not yet verified and for
         * rejected ones.
         */
        public PurchaseRecord(Purchase purchase, boolean ready, boolean consumable) {
            super();
            this.ready = ready;
            this.consumable = consumable;
            this.purchase = purchase;
        }
    }

    /**
     * ConcurrentHashMap throws on null keys or values, so a null is logged and the record is
     * dropped instead.
     */
    private void storePurchase(String key, PurchaseRecord record) {
        if (key == null || record == null) {
            AimingLinkLogger.error("LinkLib", "Cannot put null key (or value) into concurrent map!");
        } else {
            pendingPurchases.put(key, record);
        }
    }

    /**
     * Returns null both for a null key and for a payload that has no record.
     */
    private PurchaseRecord getPurchaseRecord(String key) {
        PurchaseRecord record = null;
        if (key == null) {
            AimingLinkLogger.error("LinkLib", "Cannot get null key's value from concurrent map!");
        } else {
            record = pendingPurchases.get(key);
        }

        return record;
    }

    /**
     * Reports the refusal on the channel of the operation that was refused, leaving purchaseState
     * as the running flow set it.
     */
    private void notifyProcessConflict(PurchaseState desiredState) {
        if (desiredState == PurchaseState.PURCHASING) {
            buyListener.onBuyFailure(AimingLinkPurchase.BuyResult.ERROR_PROCESS_CONFLICTED, "Process conflicted");
        } else {
            buyListener.onRestoreFinished(AimingLinkPurchase.BuyResult.ERROR_PROCESS_CONFLICTED, "Process conflicted", emptyPurchaseList(), emptyPurchaseList());
        }
    }

    /**
     * Collections.emptyList is immutable, so listeners must not add to these lists.
     */
    private List<Purchase> emptyPurchaseList() {
        return Collections.emptyList();
    }

    /**
     * The state is reset before the callback, so the listener may start a new flow from inside
     * onRestoreFinished.
     */
    private void finishRestore(AimingLinkPurchase.BuyResult buyResult, String message, List<Purchase> consumeablePurchases, List<Purchase> consumedPurchases) {
        purchaseState = PurchaseState.NONE;
        buyListener.onRestoreFinished(buyResult, message, consumeablePurchases, consumedPurchases);
    }

    /**
     * The state is reset before the callback, so the listener may start a new purchase or restore
     * from inside onBuyFailure.
     */
    private void failPurchase(AimingLinkPurchase.BuyResult buyResult, String message) {
        purchaseState = PurchaseState.NONE;
        buyListener.onBuyFailure(buyResult, message);
    }

    /**
     * Carries the result of verifyPurchaseWithServer, letting the purchase and restore paths each
     * store the record and continue the flow in their own way.
     */
    private interface PurchaseCallback {
        public void onPurchaseSuccess(Purchase purchase, String gameInfo, boolean newlyGranted);
        public void onPurchaseFailure(Purchase purchase, AimingLinkPurchase.BuyResult buyResult, String message);
    }

}
