/*
 * Two maps keyed by product id, one of owned purchases and one of product details. Adding a second
 * entry for the same id replaces the first.
 */
package com.welrivex.gplayutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the product details known so far.
 */
public class Inventory
{
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public void addSkuDetails(SkuDetails d)
	{
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p)
	{
		mPurchaseMap.put(p.getSku(), p);
	}

	/**
	 * Returns a new list of the purchase map's keys, in no fixed order.
	 */
	ArrayList<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(mPurchaseMap.keySet());
	}
}
