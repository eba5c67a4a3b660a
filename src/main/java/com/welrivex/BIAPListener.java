/*
 * Callback interface with four events: a purchase or restore outcome, the same outcome with a
 * token for server validation, the raw purchase data and signature for validation, and a finished
 * consumption.
 */
package com.welrivex;

/**
 * Receives the outcomes of store transactions from a BIAPImplementation.
 */
public interface BIAPListener
{
	void onPurchaseRespond(String productID, ePurchaseType purchaseType, ePurchaseStatus purchaseStatus);
	void onPurchaseRespondWithGCSValidation(String productID, String token, ePurchaseType purchaseType, ePurchaseStatus purchaseStatus);
	void onPurchaseRespondWithAdditionalInfoValidation(String productID, String purchaseData, String purchaseDataSignature);
	void onPurchaseConsumeComplete(String productID);
}
