package com.welrivex;

/**
 * A product as the store lists it: id, currency code and price with two decimals.
 */
public class BIAPProductInfo
{
	public String mProductID;
	public String mCurrencyCode;
	public String mPrice;
}
