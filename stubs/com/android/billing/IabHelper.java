/*
 * Stand-in for the in-app billing helper (Google Play billing service). There is no store here, so
 * it answers unpaid: setup succeeds, the inventory holds no purchase and a purchase flow ends with
 * a failure (response BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE) and no purchase. No key is made,
 * read or checked. Results reach the listeners later on the main looper, as from the real service.
 * Only a test may make it answer paid, with setTestPurchased(sku); nothing in the app calls it.
 */
package com.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	/**
	 * SKU that a test marked as bought, or null (the default) when nothing is bought.
	 */
	private static volatile String sTestPurchasedSku;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mSetupDone = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The public key is neither kept nor checked.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: from now on the given SKU counts as bought (in the inventory and in a
	 * purchase flow for it); null makes the helper answer unpaid again.
	 */
	public static void setTestPurchased(String sku) {
		sTestPurchasedSku = sku;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * activity and requestCode are ignored and no purchase screen opens. The real helper starts
	 * the store's buy activity and reports through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		final Purchase purchase = sku.equals(sTestPurchasedSku) ? new Purchase(sku, 0) : null;
		final IabResult result = purchase != null
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item not available to buy: " + sku);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	/**
	 * No purchase activity is ever started, so no activity result belongs to the helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * querySkuDetails and moreSkus are ignored, so no SKU details are added.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// Before setup this throws IabException, where the real helper throws
		// IllegalStateException.
		if (!mSetupDone) {
			throw new IabException("Billing is not set up: call startSetup first");
		}
		Inventory inventory = new Inventory();
		String purchasedSku = sTestPurchasedSku;
		if (purchasedSku != null) {
			inventory.addPurchase(new Purchase(purchasedSku, 0));
		}
		return inventory;
	}
}
