/*
 * Force-consumes every owned in-app purchase and reports each outcome to a listener supplied by
 * the caller. The constructor decodes the configured public key, builds the billing helper and
 * starts its setup asynchronously. forceConsumePurchasedItem queries inventory on the UI thread,
 * the inventory listener passes all purchases to one multi-consume call, and the consume listener
 * reports each result. Both listeners stop once finalize has disposed the helper and set mHelper
 * to null.
 */
package com.norlanex.unity;

import android.app.Activity;
import android.util.Log;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.purchase.LicenseKeyDecrypt;
import com.norlanex.link.purchase.util.IabHelper;
import com.norlanex.link.purchase.util.IabResult;
import com.norlanex.link.purchase.util.Inventory;
import com.norlanex.link.purchase.util.Purchase;

import java.util.List;

public class LinkUtility {
	String TAG = "LinkUtility";
	Activity mActivity;
	IabHelper mHelper;

	public interface ConsumeListener
	{
		public void onConsumeResult(String iapIdentifier, String result);
	}

	ConsumeListener mConsumeListener;
	public LinkUtility(Activity activity, ConsumeListener consumeListener) {
		mActivity = activity;
		mConsumeListener = consumeListener;
		// The configured key goes through decodePublicLicenseKey, and only the decoded form
		// reaches the helper.
		String base64EncodedKey = AimingLinkGlobal.getInstance().getBase64PublicKey();
		String finalKey = LicenseKeyDecrypt.decodePublicLicenseKey(base64EncodedKey);

		Log.d(TAG, "Creating IAB helper.");
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(activity, finalKey );
		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);
		// Initialize the SDK
		Log.d(TAG, "Starting setup.");
		// Setup finishes asynchronously and its result is only logged; nothing records whether
		// billing became ready.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					return;
				}
				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					Log.d(TAG, "helper disposed");
					return;
				}
				Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			}
		});
	}

	/**
	 * When this object is collected, the helper is disposed and mHelper is cleared, so any late
	 * listener callback returns early.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			if (mHelper != null) {
				mHelper.dispose();
				mHelper = null;
			}
		}
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {


			// A failed query or a disposed helper ends the flow without calling the consume
			// listener.
			if (mHelper == null || result.isFailure()) {
				return;
			}

			List<Purchase> purchases = inventory.getAllPurchases();
			// With no purchases, the listener gets a single call that uses the same placeholder
			// text as both the identifier and the result.
			if (purchases.size() == 0)
			{
				Log.d(TAG, "Force Consume item not exist!" );
				mConsumeListener.onConsumeResult("no consume item", "no consume item");
				return;
			}
			// This loop only logs SKUs; the whole list goes to the consume call unchanged.
			for (Purchase inPurchase : purchases)
			{
				if (inPurchase == null)
					continue;
				Log.d(TAG, "We have " + inPurchase.getSku() + ". Consuming it.");
			}
			// Consume it.
			mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
		}
	};

	/**
	 * Purchases and results are paired by index, so two purchases with results success and failure
	 * produce two callbacks: "consume success" for the first SKU, then "consume failure" for the
	 * second.
	 */
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			if (mHelper == null) {
				return;
			}

			for (int i = 0; i < purchases.size(); i++) {
				Purchase purchase = purchases.get(i);
				IabResult result = results.get(i);

				if (result.isSuccess()) {
					Log.d(TAG, "FORCE CONSUME SUCCESS " + purchase.getSku());
					mConsumeListener.onConsumeResult(purchase.getSku(), "consume success");

				}
				else {
					Log.d(TAG, "FORCE CONSUME FAILED " + purchase.getSku());
					mConsumeListener.onConsumeResult(purchase.getSku(), "consume failure");

				}
			}
		}
	};



	/**
	 * Posts the inventory query to the UI thread and returns at once, so the catch covers only the
	 * posting, not errors thrown inside run.
	 */
	public void forceConsumePurchasedItem()
	{
		Log.d(TAG, "------ queryInventoryAsync");
		try {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "----- queryInventoryAsync error occured.", e);
		}
		Log.d(TAG, "------ /queryInventoryAsync");
	}
}
