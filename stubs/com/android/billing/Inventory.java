/*
 * Stand-in for the in-app billing inventory (billing service): the purchases owned, by SKU.
 */
package com.android.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	Inventory() {
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
