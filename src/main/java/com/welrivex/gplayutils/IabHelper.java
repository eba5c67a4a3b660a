/*
 * Wraps the Play Store's in-app billing service for in-app products only, always at API version 3.
 * startSetup binds the service and marks setup done once billing is supported. The inventory query
 * and consumption then run on worker threads and post their results to the main thread. A purchase
 * starts in launchPurchaseFlow, which stores the request code and listener. The activity's result
 * comes back through handleActivityResult, which checks the RSA signature before reporting the
 * purchase. dispose unbinds the service and clears the shared state.
 */
package com.welrivex.gplayutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing v3 through the Play Store's billing service: setup, the owned purchases, the
 * purchase flow and consumption. Every listener is called on the main thread.
 */
public class IabHelper
{
	/**
	 * Codes 0 and 3 come from the billing service. The negative codes are the helper's own, for
	 * failures on the app's side.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final String TAG = "IabHelper";
	/**
	 * Every service call passes this type, so subscriptions are never queried, bought or consumed.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Bound to the main looper; the worker threads post listener calls through it so the listeners
	 * always run on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Context mContext;
	/**
	 * The base64 X.509 public key that verifyPurchase decodes to check each purchase signature.
	 */
	private final String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * True only after the service connected and isBillingSupported returned 0; dispose sets it
	 * back to false.
	 */
	private boolean mSetupDone = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Set by launchPurchaseFlow. Only one purchase can be pending at a time: launching again
	 * replaces the earlier request code and listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Keeps the application context, so the service binding holds no activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and checks that it supports in-app billing v3.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// Android calls these connection callbacks on the main thread, so the setup listener also
		// runs there.
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// A disconnect only drops the binder; mSetupDone keeps its value.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as unavailable, so a null binder is reported as code 3.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (mService != null)
					{
						response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Example: isBillingSupported returns 3, so setup is not done and the listener
				// gets IabResult 3 with the not supported message.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing v3 is not supported."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When binding is refused, the listener is called at once with code 3 and
		// onServiceConnected never runs; mServiceConn stays assigned.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public boolean isSetupDone()
	{
		return mSetupDone;
	}

	public void dispose()
	{
		// Methods that read mContext, mService or the listener must not be called after this,
		// since all of them are set to null.
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null && mContext != null)
		{
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mContext = null;
		mPurchaseListener = null;
	}

	/**
	 * Off the main thread: the owned purchases whose signature holds, with their product details.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		// The binder and package name are captured on the calling thread before the worker starts.
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = new Inventory();
				try
				{
					Bundle owned = service.getPurchases(3, packageName, ITEM_TYPE_INAPP, null);
					ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					for (int i = 0; dataList != null && i < dataList.size(); i++)
					{
						// A purchase without a matching signature gets an empty one, which
						// verifyPurchase rejects, so that purchase is left out of the inventory.
						String signature = signatureList != null && i < signatureList.size() ? signatureList.get(i) : "";
						if (verifyPurchase(dataList.get(i), signature))
						{
							inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signature));
						}
					}
					Bundle querySkus = new Bundle();
					// Details are asked only for owned products; with no purchases, the list sent
					// is empty.
					querySkus.putStringArrayList("ITEM_ID_LIST", inventory.getAllOwnedSkus());
					ArrayList<String> details = service.getSkuDetails(3, packageName, ITEM_TYPE_INAPP, querySkus).getStringArrayList("DETAILS_LIST");
					for (int i = 0; details != null && i < details.size(); i++)
					{
						inventory.addSkuDetails(new SkuDetails(details.get(i)));
					}
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
					// Any remote or JSON failure discards the partly filled inventory, so the
					// listener gets null together with the error code.
					inventory = null;
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
					inventory = null;
				}
				final IabResult fResult = result;
				final Inventory fInventory = inventory;
				mMainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(fResult, fInventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Starts the store's buy screen for requestCode; its answer goes to handleActivityResult. The
	 * restore flag marks a purchase made again to restore an owned product; the store treats it as
	 * any purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, boolean restore)
	{
		logDebug("Constructing buy intent for " + sku + (restore ? " (restore)" : ""));
		try
		{
			// An empty developer payload is sent with the buy intent.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The request code and listener are stored only after the service returned OK, so a
			// refused buy leaves the earlier pending state untouched.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// Uses an empty fill-in intent and zero flags; the store's answer comes back to the
			// activity with this request code.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
		catch (RemoteException e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the buy screen's answer: a purchase whose signature holds goes to the purchase
	 * listener, anything else a failure with a null purchase. Returns whether the result was the
	 * purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result is claimed only when the request code matches and a purchase is pending. The
		// listener is cleared before it is called, so each launch is answered at most once.
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (resultCode == Activity.RESULT_CANCELED)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK. Example: RESULT_OK with RESPONSE_CODE 7 reaches
		// the next branch, and the listener gets IabResult 7 with a null purchase.
		int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		else if (responseCode != BILLING_RESPONSE_RESULT_OK)
		{
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		}
		else if (data.getStringExtra("INAPP_PURCHASE_DATA") == null || data.getStringExtra("INAPP_DATA_SIGNATURE") == null)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
		}
		else
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try
			{
				// The JSON is parsed before the signature check so that the failure message can
				// name the sku; invalid JSON ends in the bad response code.
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
				if (!verifyPurchase(purchaseData, dataSignature))
				{
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
				}
				else
				{
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				}
			}
			catch (JSONException e)
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/**
	 * Consumes the purchase off the main thread, then tells the listener on it.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				IabResult result;
				try
				{
					// Consumption is keyed by the purchase token, not by the sku.
					int response = service.consumePurchase(3, packageName, purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
				}
				final IabResult fResult = result;
				mMainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onConsumeFinished(purchase, fResult);
					}
				});
			}
		}).start();
	}

	/**
	 * SHA1withRSA over the purchase JSON with the base64 X.509 public key.
	 */
	private boolean verifyPurchase(String purchaseData, String signature)
	{
		// A null purchase, or a null or empty signature, fails without touching the key.
		if (purchaseData == null || signature == null || signature.isEmpty())
		{
			return false;
		}
		try
		{
			// The key is decoded on every call. Any exception, such as a malformed key or
			// signature, makes verification fail rather than propagate.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// getBytes uses the platform's default charset to turn the purchase JSON into the
			// signed bytes.
			verifier.update(purchaseData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	/**
	 * Logs at debug level only after enableDebugLogging(true).
	 */
	private void logDebug(String msg)
	{
		if (mDebugLog)
		{
			Log.d(TAG, msg);
		}
	}
}
