/*
 * Bridges a game's in-app purchase requests to Google Play billing through two channels. An
 * IabHelper runs setup, the purchase flow, inventory queries and async consumption, while a
 * directly bound IInAppBillingService handles billing-support checks, owned-purchase lookups, SKU
 * lookups and synchronous consumption. A purchase goes through purchaseProduct or restoreProduct,
 * then the purchase-finished listener, then the consume-finished listener, which reports the
 * outcome to the BIAP listener in one of two forms chosen by the current validation service. The
 * callbacks share mTransType, mIsNeedNextPurchaseRestored, mInventory and mService. Setup must
 * finish before purchases, and results from the purchase screen must be routed back through
 * onActivityResult.
 */
package com.welrivex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welrivex.gplayutils.IabHelper;
import com.welrivex.gplayutils.IabResult;
import com.welrivex.gplayutils.Inventory;
import com.welrivex.gplayutils.Purchase;
import com.welrivex.gplayutils.SkuDetails;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class BIAPGooglePlay implements BIAPImplementation, IabHelper.OnIabSetupFinishedListener
{
	/**
	 * Logs under BIAP's simple class name rather than this class's, so entries from both share one
	 * tag.
	 */
	private final String TAG = BIAP.class.getSimpleName();
	
    /**
     * Only activity results carrying this code are handed to the helper in onActivityResult.
     */
    private static final int RC_REQUEST      = 10001; // arbitrary request code for the purchase flow
    /**
     * An activity result with this code is the only place where setup is started again after the
     * first attempt.
     */
    private static final int RC_SIGN_IN      = 9001;

    private IabHelper mHelper;
	private Inventory mInventory;
	private IInAppBillingService mService;

    /**
     * Keeps setup from starting twice: it is set before each startSetup and cleared once
     * onIabSetupFinished has reported.
     */
    private Boolean mSetupStarted;
	/**
	 * Set by restorePaymentQueueTransactions when more than one owned purchase was listed. The
	 * consume listener then runs another restore pass, so owned purchases are consumed one per
	 * round trip.
	 */
	private Boolean mIsNeedNextPurchaseRestored = false;
    /**
     * Passed with every listener callback. purchaseProduct and restoreProduct set it, and restore
     * passes started from callbacks keep the last value set.
     */
    private ePurchaseType mTransType = ePurchaseType.PT_PURCHASE;

	/**
	 * Kept so a new helper can be built after a failed setup, and for verifyPurchaseSignature.
	 */
	private String mBase64Key;
	
	/**
	 * mService is null until the bind completes and again after a disconnect, so its users check
	 * it before calling.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() 
	{
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			mService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

    /**
     * Stores the returned inventory even when the query failed, and getProductInfo works from
     * whatever was stored.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            mInventory = inventory;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
            }
			else
			{
				Log.d(TAG, "Query inventory was successful.");
			}
        }
    };
	
    /**
     * Final step of both purchase and restore. It maps the consume result to the BIAP listener:
     * response 0 is a success, 1 a cancellation and anything else an error. Under GCS server
     * validation, a success also passes the token, original JSON and signature on, and other
     * outcomes send an empty token.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "onConsumeFinished Result: " + result);
			BIAPListener listener = BIAP.getInstance().getListener();
			String productId = "";
			int response = result.getResponse();
			if (purchase != null)
			{
				productId = purchase.getSku();
			}

			eValidationService validationService = BIAP.getInstance().getCurrentValidationService();
            
			if (result.isSuccess())
			{
				Log.d(TAG, "onConsumeFinished Purchase finished: productID = " + productId);
				if(response==0)
				{
					Log.d(TAG, "onConsumeFinished Purchase successful.");
					if(validationService == eValidationService.VS_GCS_SERVER)
					{
						listener.onPurchaseRespondWithGCSValidation
								(productId,
										purchase.getToken(),
										mTransType,
										ePurchaseStatus.PS_PURCHASE_OK);
						listener.onPurchaseRespondWithAdditionalInfoValidation
								(productId,
										purchase.getOriginalJson(),
										purchase.getSignature()
								);
					}
					else
					{
						listener.onPurchaseRespond(productId,
								mTransType,
								ePurchaseStatus.PS_PURCHASE_OK);
						Log.d(TAG, "onConsumeFinished Purchase successful.");
					}
				}
				else if(response==1)
				{
					if(validationService == eValidationService.VS_GCS_SERVER)
					{
						listener.onPurchaseRespondWithGCSValidation
								(productId,
										"",
										mTransType,
										ePurchaseStatus.PS_PURCHASE_CANCELED);
					}
					else
					{
						listener.onPurchaseRespond(productId,
								mTransType,
								ePurchaseStatus.PS_PURCHASE_CANCELED);

						Log.d(TAG, "onConsumeFinished Purchase canceled.");
					}

				}
				else
				{
					// Only the non-GCS path reports this case to the listener.
					if(validationService != eValidationService.VS_GCS_SERVER)
					{
						listener.onPurchaseRespond(productId,
								mTransType,
								ePurchaseStatus.PS_PURCHASE_ERROR);

						complain("onConsumeFinished Error purchasing: " + result);
					}
				}
				// Continues the one-at-a-time restore chain. The flag is cleared at the start of
				// each pass, so the chain ends once a pass lists at most one owned purchase.
				if(mIsNeedNextPurchaseRestored)
				{
					BIAPGooglePlay.this.restorePaymentQueueTransactions();
				}
			}
			else
			{
				complain("onConsumeFinished Error purchasing: " + result);
				if(validationService == eValidationService.VS_GCS_SERVER)
				{
					listener.onPurchaseRespondWithGCSValidation
							(productId,
									"",
									mTransType,
									ePurchaseStatus.PS_PURCHASE_ERROR);
				}
				else
				{
					listener.onPurchaseRespond(productId,
							mTransType,
							ePurchaseStatus.PS_PURCHASE_ERROR);
				}

			}
        }
    };
	
	
	
	/**
	 * Any non-null purchase, whatever the result, goes on to consumption so the consume listener
	 * reports it. A null purchase is reported here directly with an empty product ID.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            int response = result.getResponse();
			BIAPListener listener = BIAP.getInstance().getListener();
			if (result.isSuccess())
			{
				Log.d(TAG, "Purchase finished: result.isSuccess()");
			}
			else
			{
				Log.d(TAG, "Purchase finished: result.Failed() ");
			}
						
			Log.d(TAG, "Purchase finished: response=" + response );
			if ( purchase != null )
			{
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else
			{
				// Helper will deliver a null purchase in case of an error
				Log.d(TAG, " onIabPurchaseFinished response=" + response + " -1005");


				eValidationService validationService = BIAP.getInstance().getCurrentValidationService();

				// This helper code is reported as a cancellation rather than an error.
				if (response == -1005)
				{
					if( validationService == eValidationService.VS_GCS_SERVER)
					{
						listener.onPurchaseRespondWithGCSValidation
								("",
										"",
										mTransType,
										ePurchaseStatus.PS_PURCHASE_CANCELED) ;
					}
					else
						{
						listener.onPurchaseRespond("",
								mTransType,
								ePurchaseStatus.PS_PURCHASE_CANCELED) ;
						}

				}
                else if(response == 7)
                {
                    // Item already owned
                    BIAPGooglePlay.this.restorePaymentQueueTransactions();
                }
				else
				{
					if( validationService == eValidationService.VS_GCS_SERVER)
					{
						listener.onPurchaseRespondWithGCSValidation
								( "",
										"",
										mTransType,
										ePurchaseStatus.PS_PURCHASE_ERROR ) ;
					}
					else
						{
						listener.onPurchaseRespond("",
								mTransType,
								ePurchaseStatus.PS_PURCHASE_ERROR ) ;
					}
					complain("Error purchasing: " + result);
				}

			}
		}
	};

	/**
	 * Binding and helper setup both complete asynchronously: mService arrives through
	 * mServiceConn, and setup ends in onIabSetupFinished, which reports readiness to BIAP. BIAP's
	 * game activity must already exist when this runs.
	 */
	BIAPGooglePlay(String base64EncodedPublicKey)
	{
		// Connection to the service that checks for in-app purchase support
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Names the Play Store package so the bind intent resolves only to that service; Android
		// rejects implicit service intents.
		intent.setPackage("com.android.vending");
		Cocos2dxActivity gameActivity = BIAP.getInstance().getGameActivity();
		gameActivity.bindService(
				intent,
				mServiceConn,
				Activity.BIND_AUTO_CREATE
		);
		
		mBase64Key = base64EncodedPublicKey;
		
		
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(gameActivity, mBase64Key);
		
		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);
		// Set before startSetup so that an RC_SIGN_IN result arriving in the meantime cannot start
		// a second setup.
		mSetupStarted = true;
		mHelper.startSetup(this);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Only purchase-flow results reach the helper here, while handleActivityResult below
        // forwards any request code.
        if (requestCode == RC_REQUEST)
        {
            // Pass on the activity result to the helper for handling
            if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data))
            {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
        else if (requestCode == RC_SIGN_IN)
        {
            // Starts setup again only when no attempt is running and the helper exists but is not
            // ready, which is the state onIabSetupFinished leaves after a failure.
            if (!mSetupStarted && mHelper != null && !mHelper.isSetupDone())
            {
                Log.d(TAG, "Start Setup.");
                mSetupStarted = true;
                mHelper.startSetup(this);
            }
        }
    }

	@Override
	public void onIabSetupFinished(IabResult result)
	{
		Log.d(TAG, "Setup finished.");
		if (!result.isSuccess())
		{
		    // Oh noes, there was a problem.
            complain("Problem setting up in-app billing: " + result);
            // The failed helper is disposed and replaced with a fresh, unstarted one so the
            // RC_SIGN_IN path can run setup again.
            if (mHelper != null)
            {
                mHelper.dispose();
                mHelper = new IabHelper(BIAP.getInstance().getGameActivity(), mBase64Key);
                // enable debug logging (for a production application, you should set this to false).
                mHelper.enableDebugLogging(true);
            }
        }
        else if(mHelper != null)
		{
			// Have we been disposed of in the meantime? If so, quit.
			//Have work only if setup was finished OK
			Log.d(TAG, "Setup successful. Querying inventory.");

            // Get Inventory
			mHelper.queryInventoryAsync(mGotInventoryListener);

		}

		// After a failure the replacement helper is not set up, so false is reported. After
		// success, true is reported while the inventory query is still in flight.
		boolean isInitialized = ( mHelper == null || !mHelper.isSetupDone()) ? false : true;
		BIAP.initRespond(isInitialized);
		mSetupStarted = false;
	}

	@Override
	public boolean isSetupFinished()
	{
		
		String pName = BIAP.getInstance().getGameActivity().getPackageName();
		// Needs a helper that has finished setup and a connected service, then asks the service
		// whether in-app billing is supported, counting only 0 as yes.
		boolean bServiceReady = ( mHelper == null || !mHelper.isSetupDone() || mService==null ) ? false : true;
		if(bServiceReady)
		{
			try
			{
				int res = mService.isBillingSupported(3,pName,"inapp");
				bServiceReady = (res==0) ? true : false;
				Log.d(TAG, "Billing supported "+bServiceReady);
			} 
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		
		return bServiceReady;
	}
	
	@Override
	public void purchaseProduct(String productId)
	{
        Log.d(TAG, "purchaseProduct " + productId);
		// Without a ready helper, the request is dropped with only a log line and no listener
		// callback.
		if( mHelper == null || !mHelper.isSetupDone() )
		{
			Log.d(TAG, "purchaseProduct error Helper not exists or inited");
			return;
		}
		
		mTransType = ePurchaseType.PT_PURCHASE;

		Cocos2dxActivity gameActivity = BIAP.getInstance().getGameActivity();

		// Passes false where restoreProduct passes true; otherwise both flows use the same request
		// code and listener.
		mHelper.launchPurchaseFlow( gameActivity , productId, RC_REQUEST, mPurchaseFinishedListener ,false);			
	}

	@Override
	public void restoreProduct(String productId)
	{
		Log.d(TAG, "restoreProduct " + productId);
		if( mHelper == null || !mHelper.isSetupDone() )
		{
			Log.d(TAG, "purchaseProduct error Helper not exists or inited");
			return;
		}
		mTransType = ePurchaseType.PT_RESTORE;

		Cocos2dxActivity gameActivity = BIAP.getInstance().getGameActivity();

		mHelper.launchPurchaseFlow( gameActivity , productId, RC_REQUEST, mPurchaseFinishedListener ,true);
	}

	@Override
	public void restoreAllProducts()
	{
	}

	/**
	 * Returns whether the service listed any owned in-app purchases. Consuming at most one of them
	 * is scheduled on the UI thread afterwards, so a true result does not mean anything was
	 * restored yet.
	 */
	@Override
	public boolean restorePaymentQueueTransactions()
	{
		// Cleared first so that a pass finding a single owned purchase ends the chain the consume
		// listener continues.
		mIsNeedNextPurchaseRestored = false;
		final Cocos2dxActivity gameActivity = BIAP.getInstance().getGameActivity();
		boolean ownedItemsExist = false;
		//owned items is a bundle with array lists
		Bundle purchasesBundle = null;
		// we need to dispatch purchases one by one, because we have one transaction (new in IAPv3)
		if(mService!=null) 
		{
			try
			{
				String packageName = gameActivity.getPackageName();
				
				// A RemoteException, a null or empty bundle, or a null or empty data list all
				// leave ownedItemsExist false.
				purchasesBundle = mService.getPurchases(3, packageName, "inapp", null);
                
				if	(( purchasesBundle == null ) || ( purchasesBundle.isEmpty()))
				{
					//ignore empty
				}
				else
				{
					ArrayList<String> data = purchasesBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					if(data==null)
					{

					}
					else if( data.isEmpty() )
					{

					}
					else
					{
						ownedItemsExist = true;
					}
				}

			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}

		}

		if( ownedItemsExist )
		{
			final Bundle ownedItems = purchasesBundle;
			// Verification, parsing and consumeAsync run on the UI thread and reuse the bundle
			// read above instead of querying again.
			gameActivity
					.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							ArrayList<String> purchaseDataList ;
							ArrayList<String> signatureList ;

							purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

							Log.d(TAG, " restorePaymentQueueTransactions purchaseDataList=" + purchaseDataList);
							Log.d(TAG, " restorePaymentQueueTransactions signatureList=" + signatureList);
							// Use the first one, others will be using during consume calls
							if((purchaseDataList!=null) && (!purchaseDataList.isEmpty()))
							{

								// Walks the list only until the first purchase that verifies and
								// parses. For example, with three entries where the first fails
								// verification, the second is consumed and the third waits for a
								// later pass.
								for( int i = 0; i < purchaseDataList.size(); i++)
								{
									String purchaseData = purchaseDataList.get(i);
									String signature = "";
									// A missing or shorter signature list leaves the signature
									// empty, which verifyPurchaseSignature rejects, so that entry
									// is skipped.
									if ( ( signatureList != null ) && signatureList.size() > i )
									{
										signature = signatureList.get(i);
									}
									Log.d(TAG, "restorePaymentQueueTransactions : " + purchaseData );
									if( !verifyPurchaseSignature( purchaseData, signature ) )
									{
										Log.d(TAG, "restorePaymentQueueTransactions : signature verification failed");
										continue;
									}
									Purchase purchaseInfo = null;
									try
									{
										purchaseInfo = new Purchase("inapp", purchaseData, signature);
									}
									catch (Exception e)
									{
										Log.d(TAG, "readPurchase error " + purchaseData);
										e.printStackTrace();
									}
									if( purchaseInfo != null )
									{
										// Counts every listed entry, including those skipped
										// above, when deciding whether the consume listener should
										// start another pass.
										if( purchaseDataList.size() > 1 )
										{
											mIsNeedNextPurchaseRestored = true;
										}
										mHelper.consumeAsync( purchaseInfo, mConsumeFinishedListener );
										Log.d(TAG, "restorePaymentQueueTransactions : mHelper.consumeAsync(" +
												" purchaseInfo," +
												" mConsumeFinishedListener" +
												" );");
										break;
									}
									else
									{
										Log.d(TAG, "restorePaymentQueueTransactions : purchaseInfo = null");
									}
								}
							}
							else
							{
								Log.d(TAG, "BIAP restorePaymentQueueTransactions purchase Data List is NULL or Empty");
							}
						}

					});
		}
		else
		{
			Log.d(TAG, "BIAP restorePaymentQueueTransactions owned Items is NULL or Empty");
		}
		return ownedItemsExist;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Unlike onActivityResult, this forwards results for any request code.
		return mHelper != null ? mHelper.handleActivityResult(requestCode, resultCode, data) : false;
	}
		
	
	@Override
	public void cleanup()
	{
		if (mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
		}
		// Unbinding depends on a live connection and is skipped while mService is null.
		if(mService!=null)
		{
			Cocos2dxActivity gameActivity = BIAP.getInstance().getGameActivity();
			gameActivity.unbindService(mServiceConn);
		}		
	}

	/**
	 * Returns null when no inventory has arrived yet or Play does not know the product. A product
	 * missing from the inventory is looked up through the service, and every detail returned is
	 * added to mInventory so later calls are served from it.
	 */
	@Override
	public BIAPProductInfo getProductInfo( String productID)
	{
		SkuDetails skuDetails = null;
		if(mInventory!=null)
		{		
			skuDetails = mInventory.getSkuDetails(productID);
			if (skuDetails == null && !productID.isEmpty())
			{
				// Try to register product
				Log.d(TAG, "getProductInfo: NO INFO (try to register)[" + productID + "]");
				ArrayList<String> skuList = new ArrayList<String>();
				skuList.add(productID);
				Bundle querySkus = new Bundle();
				// Bundle must have a key value of "ITEM_ID_LIST",
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

				Bundle skuDetailsBundle = null;

				Cocos2dxActivity gameActivity = BIAP.getInstance().getGameActivity();
				// get the sku details by calling getSkuDetails
				try
				{
					skuDetailsBundle = mService.getSkuDetails(3, gameActivity.getPackageName(), "inapp", querySkus);
					ArrayList<String> skuResponseList = skuDetailsBundle.getStringArrayList("DETAILS_LIST");
					if(skuResponseList==null)
					{
						Log.d(TAG, "BIAP getProductInfo response List is NULL");
					}
					else
					{
						for ( String skuDetailsString : skuResponseList )
						{
							skuDetails = new SkuDetails(skuDetailsString);
							Log.d(TAG, "getProductInfo register Got sku details: " + skuDetails);
                            mInventory.addSkuDetails(skuDetails);
						}
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		BIAPProductInfo pInfo = null;
		if(skuDetails!=null)
		{
			pInfo  = new BIAPProductInfo();
			pInfo.mProductID = skuDetails.getSku();
			pInfo.mCurrencyCode = skuDetails.getPriceCurrencyCode();
			// Converts micros to units and formats them with two decimals, then replaces a locale
			// comma with a dot. For example, 1990000 micros gives 1.99, printed as 1,99 under a
			// comma-decimal locale and returned as 1.99.
			pInfo.mPrice = String.format(Locale.getDefault(), "%.2f", skuDetails.getPriceAmountMicros() * 0.000001f);
			pInfo.mPrice = pInfo.mPrice.replace(",", ".");
		}
		return pInfo;
	}

	/**
	 * Looks the product up in the service's purchase history and consumes the first entry whose
	 * productId matches, using its token. Success is reported through onPurchaseConsumeComplete
	 * only under GCS validation, but no match or a failed consume fires that callback under any
	 * validation service. A non-zero history response, an empty bundle or a RemoteException
	 * produce no callback.
	 */
	@Override
	public void consumeTransaction(String productId)
	{
		Cocos2dxActivity activity = BIAP.getInstance().getGameActivity();
		
		try
		{
			Bundle ownedItems = mService.getPurchaseHistory(6, activity.getPackageName(), "inapp", null, new Bundle());
			if((ownedItems != null ) && (!ownedItems.isEmpty()))
			{
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0)
				{
					ArrayList<String> data = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					if(data!=null)
					{
						boolean sOk = false;
						for( int i = 0; i < data.size(); i++)
						{
							String str = data.get(i);
							JSONObject jsonData = null;
							try
							{
								jsonData = new JSONObject(str);
							}
							catch (JSONException e)
							{
								jsonData = null;
							}
							if(jsonData!=null)
							{
								String storedProductID = jsonData.optString("productId");
								if( storedProductID != null && storedProductID.equals(productId) )
								{
									// Reads purchaseToken, falls back to a token field, and gives
									// an empty string when both are absent.
									String purchaseToken = jsonData.optString("purchaseToken", jsonData.optString("token"));
									response = mService.consumePurchase(3, activity.getPackageName(), purchaseToken);
									if (response == 0)
									{
										BIAPListener listener = BIAP.getInstance().
                                                getListener();

										if( BIAP.getInstance().getCurrentValidationService() == eValidationService.VS_GCS_SERVER )
										{
											listener.onPurchaseConsumeComplete(storedProductID);
										}
										Log.i(TAG, "consumeTransaction Product consumed: " + productId);
										sOk = true;
									}
									// Stops at the first match whether or not the consume
									// succeeded.
									break;
								}
							}
						}
						if( sOk == false )
						{
							BIAPListener listener = BIAP.getInstance().getListener();
							listener.onPurchaseConsumeComplete(productId);
							Log.i(TAG, "consumeTransaction Product not consumed: " + productId);
						}
					}
				}
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	void complain(String message)
	{
		Log.e(TAG, "**** BIAP Error: " + message);
	}

	/**
	 * Checks a SHA1withRSA signature over the purchase JSON bytes against the X.509 RSA public key
	 * decoded from mBase64Key. Returns false for a null key or data, a null or empty signature,
	 * and any decoding or crypto exception.
	 */
	private boolean verifyPurchaseSignature(String purchaseData, String signature)
	{
		if (mBase64Key == null || purchaseData == null || signature == null || signature.isEmpty())
		{
			return false;
		}
		try
		{
			byte[] keyBytes = Base64.decode(mBase64Key, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(purchaseData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.d(TAG, "verifyPurchaseSignature error " + e);
			return false;
		}
	}
}
