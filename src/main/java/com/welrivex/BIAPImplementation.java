/*
 * Declares the store-specific operations BIAP calls for setup, purchase, restore, consumption,
 * product info, activity results and teardown, as implemented by BIAPGooglePlay.
 */
package com.welrivex;

import android.content.Intent;

public interface BIAPImplementation
{
	void onActivityResult(int requestCode, int resultCode, Intent data);
	boolean isSetupFinished();
	void purchaseProduct(String productId);	
	boolean restorePaymentQueueTransactions();
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	BIAPProductInfo getProductInfo( String productID);
	void consumeTransaction(String productId);
	void cleanup();
	
	void restoreProduct(String productId);
	void restoreAllProducts();
}
