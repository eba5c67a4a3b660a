/*
 * Keeps the raw purchase JSON and its signature as given, and reads the product id and token from
 * the JSON once, in the constructor. Invalid JSON throws JSONException.
 */
package com.welrivex.gplayutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: the purchase JSON and its signature.
 */
public class Purchase
{
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		// The token comes from purchaseToken, else from token, else it is the empty string.
		mToken = o.optString("purchaseToken", o.optString("token"));
	}

	public String getSku()
	{
		return mSku;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
