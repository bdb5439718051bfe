/*
 * Tests AimingLinkPurchase's billing flow against PlayStoreBillingStandIn and the link server:
 * initialize, product fetch, buy, restore, destroy, and the checks that run before any of these.
 * The BuyListener turns every callback into a short string in events, so each test asserts the
 * exact order of callbacks. initialized() is the shared setup: it binds billing, gets a link
 * token, initializes and waits for "initialized", so event counts in those tests start at one.
 * Server switch changes are undone in finally blocks so later tests see purchases enabled.
 */
package com.norlanex.link.purchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.norlanex.Host;
import com.norlanex.lapichro.MainActivity;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.purchase.AimingLinkPurchase.BuyResult;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * A new list for each test, because JUnit creates a new instance per test method.
     */
    private final List<String> events = new ArrayList<>();
    private final AimingLinkPurchase.BuyListener listener = new AimingLinkPurchase.BuyListener() {
        public void onInitializeSuccess() { events.add("initialized"); }
        public void onInitializeFailure(String m) { events.add("initFailure"); }
        public void onRestoreBegin() { events.add("restoreBegin"); }
        // A restore is recorded only by its status; the purchase lists are not checked.
        public void onRestoreFinished(BuyResult s, String m, List<Purchase> done, List<Purchase> failed) { events.add("restore " + s); }
        public void onBuySuccess(String sku, String payload, boolean viaRestore) { events.add("bought " + sku); }
        public void onBuyFailure(BuyResult s, String m) { events.add("buy " + s); }
    };

    // Job 17: initialize with billing; product details as ProductInfo; buy: order id, purchase screen answered unpaid
    // through MainActivity -> ERROR_GOOGLE_PURCHASE_FAILURE; other request codes not taken; onDestroy unbinds billing.
    @Test
    public void initializeFetchBuyUnpaidAndDestroy() throws Exception {
        MainActivity activity = Host.startGame();
        PlayStoreBillingStandIn billing = initialized(activity);
        // The price in micros is the amount times one million, so 0.99 dollars is 990000.
        billing.addProduct("gem_100", "100 Gems", "A bag of gems", "$0.99", "USD", 990000);
        AtomicReference<List<ProductInfo>> fetched = new AtomicReference<>();
        AimingLinkPurchase.fetchStoreProducts(activity, Arrays.asList("gem_100"), new AimingLinkPurchase.FetchProductsListener() {
            public void onSuccess(List<ProductInfo> products) { fetched.set(products); }
            public void onFailure(String message) { fetched.set(new ArrayList<>()); }
        });
        Host.idleUntil(() -> fetched.get() != null);
        assertEquals(1, fetched.get().size());
        ProductInfo gem = fetched.get().get(0);
        // The micros are compared with the text 990000, so getPriceAmountMicros returns a string.
        assertEquals(Arrays.asList("gem_100", "$0.99", "100 Gems", "A bag of gems", "USD", "990000"), Arrays.asList(gem.getProductId(),
                gem.getPrice(), gem.getTitle(), gem.getDescription(), gem.getPriceCurrencyCode(), gem.getPriceAmountMicros()));

        // buyProduct first gets an order id from the link server and then starts the billing
        // purchase screen through an IntentSender, which the activity shadow records.
        AimingLinkPurchase.buyProduct(activity, "gem_100", "info");
        Host.idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        // Sending the recorded IntentSender starts the purchase screen, so its intent can be read
        // from the shadow.
        screen.send(); // the billing service's purchase screen
        assertEquals(PlayStoreBillingStandIn.ACTION_PURCHASE_SCREEN, shadowOf(activity).getNextStartedActivity().getAction());
        // A result for any request code other than the buy's own is not taken, so onActivityResult
        // returns false.
        assertFalse(AimingLinkPurchase.onActivityResult(activity, screen.requestCode + 1, Activity.RESULT_CANCELED, null));
        // The unpaid answer goes to the buy's request code through the activity, and the buy ends
        // with ERROR_GOOGLE_PURCHASE_FAILURE.
        shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, PlayStoreBillingStandIn.notPaidAnswer());
        Host.idleUntil(() -> events.size() == 2);
        assertEquals(Arrays.asList("initialized", "buy ERROR_GOOGLE_PURCHASE_FAILURE"), events);

        // Initialization left exactly one service bound; onDestroy must unbind it.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        AimingLinkPurchase.onDestroy(activity);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.restoreProducts(activity)); // the destroyed flow is gone
    }

    // Job 17: the server refuses the order id: switch off -> ERROR_LINK_SERVER_PURCHASE_DISABLED, unknown token -> ERROR_LINK_USER_NOT_FOUND.
    @Test
    public void buyRefusedByServer() throws Exception {
        MainActivity activity = Host.startGame();
        initialized(activity);
        Host.server.setPurchaseEnabled(false);
        try {
            AimingLinkPurchase.buyProduct(activity, "gem_100", "info");
            // With the server switch off, the order id request fails and no billing screen is
            // opened.
            Host.idleUntil(() -> events.size() == 2);
        } finally {
            Host.server.setPurchaseEnabled(true);
        }
        // A token the server does not know fails the order id request with
        // ERROR_LINK_USER_NOT_FOUND.
        AimingLinkAuth.setLinkAuthToken(activity, "unknown");
        AimingLinkPurchase.buyProduct(activity, "gem_100", "info");
        Host.idleUntil(() -> events.size() == 3);
        assertEquals(Arrays.asList("initialized", "buy ERROR_LINK_SERVER_PURCHASE_DISABLED", "buy ERROR_LINK_USER_NOT_FOUND"), events);
        // Neither refusal reached the billing purchase screen.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    // Job 17: restore: nothing owned -> ERROR_NO_NEED_TO_RESTORE; restore or buy while one runs -> ERROR_PROCESS_CONFLICTED;
    // an owned purchase fails the signature check -> ERROR_INVENTORY_FAILURE_FOR_RESTORE.
    @Test
    public void restoreProducts() throws Exception {
        MainActivity activity = Host.startGame();
        PlayStoreBillingStandIn billing = initialized(activity);
        AimingLinkPurchase.restoreProducts(activity);
        // With nothing owned, the restore gives restoreBegin and then ERROR_NO_NEED_TO_RESTORE,
        // making three events.
        Host.idleUntil(() -> events.size() == 3);
        // This owned purchase has a signature that fails the check, so its restore cannot succeed.
        billing.addOwnedPurchase("{\"productId\":\"gem_100\",\"purchaseToken\":\"t1\",\"developerPayload\":\"order-1\"}", "any-signature");
        // Three calls are made back to back without waiting; the second restore and the buy arrive
        // while the first still runs.
        AimingLinkPurchase.restoreProducts(activity);
        AimingLinkPurchase.restoreProducts(activity);
        AimingLinkPurchase.buyProduct(activity, "gem_100", "info");
        Host.idleUntil(() -> events.size() == 7);
        // Only the first of the three calls gets a restoreBegin; both conflicting calls fail at
        // once, and the running restore finishes last with the inventory failure.
        assertEquals(Arrays.asList("initialized", "restoreBegin", "restore ERROR_NO_NEED_TO_RESTORE", "restoreBegin",
                "restore ERROR_PROCESS_CONFLICTED", "buy ERROR_PROCESS_CONFLICTED", "restore ERROR_INVENTORY_FAILURE_FOR_RESTORE"), events);
    }

    // Jobs 16/17: without billing initialize fails; token-bound calls refuse without a token (even after initialize());
    // with a token, buy/restore/fetch refuse before initialize().
    @Test
    public void initializeFailureAndPreconditions() throws Exception {
        MainActivity activity = Host.startGame();
        // Billing was not bound for this activity, so initialize reports failure.
        AimingLinkPurchase.initialize(activity, listener);
        Host.idleUntil(() -> events.equals(Arrays.asList("initFailure")));
        // No link token exists yet, so every token-bound call throws even though initialize was
        // called.
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.checkAvailableByAge(activity, r -> { }));
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.inputAge(activity, r -> { }));
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.requestBirthDate(activity, null));
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.buyProduct(activity, "gem_100", "info"));
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.restoreProducts(activity));

        AimingLinkAuth.setLinkAuthToken(activity, "unknown");
        // With a token now set, a new activity that never called initialize is still refused by
        // buy, restore and fetch.
        MainActivity other = Host.startGame(); // never initialized
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.buyProduct(other, "gem_100", "info"));
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.restoreProducts(other));
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.fetchStoreProducts(other, Arrays.asList("gem_100"), null));
        // Each refusal throws before any callback is made, so initFailure stays the only event.
        assertEquals(1, events.size());
    }

    /** The billing stand-in bound, a token, and initialize() answered with success. */
    private PlayStoreBillingStandIn initialized(MainActivity activity) throws InterruptedException {
        // Billing must be bound before initialize; otherwise initialize reports failure, as the
        // preconditions test shows.
        PlayStoreBillingStandIn billing = Host.bindBilling();
        Host.requestToken(activity);
        AimingLinkPurchase.initialize(activity, listener);
        Host.idleUntil(() -> events.equals(Arrays.asList("initialized")));
        return billing;
    }
}
