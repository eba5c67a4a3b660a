/*
 * Static bridge between native game code and an in-app purchase implementation held by one shared
 * BIAP instance. Native code calls the static methods, which forward to the implementation once
 * iniPurchaseServiceGooglePlay has created it, and otherwise do nothing or return false or an
 * empty string. Results come back through the listener, whose callbacks post to the main looper
 * and then call the native respond methods. The product ID of the latest purchase request is kept
 * in static state so that a canceled purchase can still be reported against it.
 */
package com.welrivex;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BIAP {
    private static final BIAP mInstance = new BIAP();
    /**
     * Set by enableValidationService; stays VS_NONE until that is called.
     */
    private static eValidationService mCurrentValidationService = eValidationService.VS_NONE;
    BIAPImplementation mImplemetation = null;
    /**
     * Holds only one pending request: a second purchaseProduct before a response overwrites it,
     * and each plain or GCS-validated purchase response resets it to empty.
     */
    private static String mCurrentProjProductID = "";
    BIAPListener mListener = new BIAPListener() {
        @Override
        public void onPurchaseRespond(final String s, final ePurchaseType ePurchaseType, final ePurchaseStatus ePurchaseStatus) {
            String tmpProductId = s;
            // A canceled purchase is reported for the product that was requested
            if (ePurchaseStatus == ePurchaseStatus.PS_PURCHASE_CANCELED) {
                tmpProductId = mCurrentProjProductID;
            }
            mCurrentProjProductID = "";
            final String fProductID = tmpProductId;
            // Posting to the main looper makes the native callback run on the main thread,
            // whatever thread delivered the response; the enums cross as ordinals, so native code
            // must keep the same constant order.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BIAP.purchaseRespond(fProductID, ePurchaseType.ordinal(),ePurchaseStatus.ordinal());
                }
            });
        }

        @Override
        public void onPurchaseRespondWithGCSValidation(final String s, final String ftoken,final ePurchaseType ePurchaseType, final ePurchaseStatus ePurchaseStatus) {
            // Same cancel substitution and reset as onPurchaseRespond, with the token passed
            // through unchanged.
            String tmpProductId = s;
            if (ePurchaseStatus == ePurchaseStatus.PS_PURCHASE_CANCELED) {
                tmpProductId = mCurrentProjProductID;
            }
            mCurrentProjProductID = "";
            final String fProductID = tmpProductId;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BIAP.purchaseRespondWithGCSValidation(fProductID,ftoken, ePurchaseType.ordinal(),ePurchaseStatus.ordinal());
                }
            });
        }

        @Override
        public void onPurchaseRespondWithAdditionalInfoValidation(final String fproductID, final String fpurchaseData,final String fpurchaseDataSignature) {
            // Unlike the two handlers above, the product ID is forwarded as given and the pending
            // ID is left untouched.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BIAP.purchaseRespondWithAdditionalInfoValidation(fproductID, fpurchaseData, fpurchaseDataSignature);
                }
            });
        }

        @Override
        public void onPurchaseConsumeComplete(final String fproductID) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BIAP.purchaseConsumeComplete(fproductID);
                }
            });
        }
    };

    public static BIAP getInstance() {
        return mInstance;
    }

    public BIAP() {

    }

    public BIAPListener getListener()
    {
        return this.mListener;
    }

    public eValidationService getCurrentValidationService() {
        return mCurrentValidationService;
    }

    public Cocos2dxActivity getGameActivity() {
        return (Cocos2dxActivity)Cocos2dxActivity.getContext();
    }

    public static void enableValidationService(int vervice) {
        Log.w("BAIP", "BIAP enableValidationService JAVA");
        // The int is used as an index into the enum's values, so anything outside zero to the
        // constant count minus one throws ArrayIndexOutOfBoundsException.
        mCurrentValidationService = eValidationService.values()[vervice];
    }

    public static boolean isInited() {
        // False until an implementation exists, then whatever that implementation reports about
        // its setup.
        return (mInstance.mImplemetation != null) ?  mInstance.mImplemetation.isSetupFinished() : false;
    }

    public static void iniPurchaseServiceGooglePlay(String consumableProductIDs) {
        // Replaces any earlier implementation without calling its cleanup first.
        BIAP.mInstance.mImplemetation = new BIAPGooglePlay(consumableProductIDs);
    }

    public static void purchaseProduct(String productID) {
        if (BIAP.mInstance.mImplemetation != null) {
            // Recorded only when an implementation exists, so that the cancel path has an ID to
            // report.
            mCurrentProjProductID = productID;
            BIAP.mInstance.mImplemetation.purchaseProduct(productID);
        }
    }

    public static void restoreProduct(String purchaseData) {
        if (BIAP.mInstance.mImplemetation != null) {
            BIAP.mInstance.mImplemetation.restoreProduct(purchaseData);
        }
    }

    public static void restoreAllProducts () {
        if (BIAP.mInstance.mImplemetation != null) {
            BIAP.mInstance.mImplemetation.restoreAllProducts();
        }
    }

    public static boolean restorePaymentQueueTransactions() {
        boolean result = false;
        if (BIAP.mInstance.mImplemetation != null) {
            result = BIAP.mInstance.mImplemetation.restorePaymentQueueTransactions();
        }
        return result;
    }

    public static String getPurchaseInfo(String productID) {
        if (BIAP.mInstance.mImplemetation != null) {
            BIAPProductInfo productInfo =  BIAP.mInstance.mImplemetation.getProductInfo(productID);
            if (productInfo != null) {
                // Fields are joined by bars with a trailing bar, for example ID gems, currency EUR
                // and price 1.99 give gems|EUR|1.99|; an unknown product or a missing
                // implementation gives an empty string.
                return  productInfo.mProductID + "|" + productInfo.mCurrencyCode + "|" + productInfo.mPrice + "|";
            }
            return "";
        }
        return "";
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays false when no implementation exists, so the caller sees the result as not handled.
        boolean result = false;
        if (BIAP.mInstance.mImplemetation != null) {
            result = BIAP.mInstance.mImplemetation.handleActivityResult(requestCode, resultCode, data);
        }
        return result;
    }

    /**
     * Unlike handleActivityResult, this only forwards the result and reports nothing back.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w("BIAP", "BIAP onActivityResult");
        if (BIAP.mInstance.mImplemetation != null) {
            BIAP.mInstance.mImplemetation.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void consumeTransaction(String pickData) {
        if (BIAP.mInstance.mImplemetation != null) {
            BIAP.mInstance.mImplemetation.consumeTransaction(pickData);
        }
    }

    public static void destroyBIAP() {
        // Cleanup is called but the reference is kept, so isInited and the forwarding methods
        // still reach this implementation afterwards.
        if (BIAP.mInstance.mImplemetation != null) {
            BIAP.mInstance.mImplemetation.cleanup();
        }
    }

    public static native void initRespond(boolean result);

    /**
     * Native entry points reached through the main-thread posts in the listener; their int
     * arguments are enum ordinals.
     */
    public static native void purchaseRespond(String productID, int purchaseType, int purchaseStatus);

    public static native void purchaseConsumeComplete(String productID);

    public static native void purchaseRespondWithAdditionalInfoValidation(String productID, String purchaseData,String purchaseDataSignature);

    public static native void purchaseRespondWithGCSValidation(String productID, String token,int purchaseType, int purchaseStatus);
}
