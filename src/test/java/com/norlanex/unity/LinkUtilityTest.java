package com.norlanex.unity;

import static org.junit.Assert.*;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.norlanex.Host;
import com.norlanex.link.purchase.util.IabHelper;
import com.norlanex.link.purchase.util.IabResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LinkUtilityTest {
    // Job 7: nothing owned -> "no consume item" once; an owned purchase whose signature is refused fails the query, nothing reported.
    @Test
    public void forceConsumeReportsNoItemOrNothingWhenRefused() throws Exception {
        PlayStoreBillingStandIn billing = Host.bindBilling();
        List<String> reports = new ArrayList<>();
        LinkUtility utility = new LinkUtility(Host.startGame(), (sku, result) -> reports.add(sku + ": " + result));
        // Polls the Robolectric log for an exact "Setup finished." message under the "LinkUtility"
        // tag, so the later calls start only after setup has logged completion.
        Host.idleUntil(() -> ShadowLog.getLogsForTag("LinkUtility").stream().anyMatch(l -> l.msg.equals("Setup finished.")));

        utility.forceConsumePurchasedItem();
        Host.idleUntil(() -> !reports.isEmpty());
        // singletonList proves exactly one report, and both the SKU and the result equal "no
        // consume item".
        assertEquals(Collections.singletonList("no consume item: no consume item"), reports);

        // LinkUtility swallows a failed query; the test follows its inventory listener to know the query came back.
        billing.addOwnedPurchase("{\"productId\":\"gems_100\",\"purchaseToken\":\"token-1\"}", "sig");
        AtomicReference<IabResult> query = new AtomicReference<>();
        // Keeps the original listener and calls it from the wrapper, so LinkUtility still handles
        // the result. The wrapper is installed before the second call so that call's query is
        // captured.
        IabHelper.QueryInventoryFinishedListener real = utility.mGotInventoryListener;
        utility.mGotInventoryListener = (result, inventory) -> { query.set(result); real.onQueryInventoryFinished(result, inventory); };
        utility.forceConsumePurchasedItem();
        Host.idleUntil(() -> query.get() != null);
        // The actual message is passed as the assertion message, so a failure shows what the query
        // returned.
        assertTrue(query.get().getMessage(), query.get().getMessage().startsWith("Signature verification failed"));
        // The count is still one, from the first call: the refused query added no report.
        assertEquals(1, reports.size());
    }
}
