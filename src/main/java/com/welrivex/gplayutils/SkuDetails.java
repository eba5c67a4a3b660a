/*
 * Parses a product details JSON once into the id, the currency code and the price in micros.
 * Invalid JSON throws JSONException.
 */
package com.welrivex.gplayutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them in JSON.
 */
public class SkuDetails
{
	private final String mSku;
	private final String mPriceCurrencyCode;
	private final long mPriceAmountMicros;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPriceCurrencyCode = o.optString("price_currency_code");
		// Micros are millionths of the currency unit, so 990000 is 0.99; a missing field gives 0.
		mPriceAmountMicros = o.optLong("price_amount_micros");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPriceCurrencyCode()
	{
		return mPriceCurrencyCode;
	}

	public long getPriceAmountMicros()
	{
		return mPriceAmountMicros;
	}
}
