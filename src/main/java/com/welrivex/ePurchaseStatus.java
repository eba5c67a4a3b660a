package com.welrivex;

/**
 * Outcome of a store transaction; its ordinal crosses to native code.
 */
public enum ePurchaseStatus
{
	PS_PURCHASE_OK,
	PS_PURCHASE_CANCELED,
	PS_PURCHASE_ERROR
}
