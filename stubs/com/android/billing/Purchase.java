/*
 * Stand-in for an in-app purchase (billing service): the bought SKU and its state (0 is bought).
 * Only IabHelper makes one, and only after a test called IabHelper.setTestPurchased.
 */
package com.android.billing;

public class Purchase {

	private final String mSku;
	private final int mPurchaseState;

	Purchase(String sku, int purchaseState) {
		mSku = sku;
		mPurchaseState = purchaseState;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	@Override
	public String toString() {
		return "Purchase(sku: " + mSku + ", state: " + mPurchaseState + ")";
	}
}
