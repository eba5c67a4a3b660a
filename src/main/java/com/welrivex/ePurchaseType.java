package com.welrivex;

/**
 * Kind of store transaction; its ordinal crosses to native code.
 */
public enum ePurchaseType
{
	PT_PURCHASE,
	PT_RESTORE
}
