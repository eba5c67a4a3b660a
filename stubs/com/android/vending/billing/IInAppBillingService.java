/*
 * Stand-in for the Play Store's in-app billing service (a billing service, not rebuilt; no UI, no
 * network): only the calls the project makes. Its Stub is the store itself, with a product catalog
 * that a test or an example fills; the device hands it out when the billing service is bound. It
 * answers unpaid: its buy screen answers "canceled" and nothing becomes owned.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
        /** Extra of the buy screen's intent: the result code the screen answers with; its other extras are the answer's data. */
        public static final String EXTRA_RESULT_CODE = "RESULT_CODE";
        private static final int RESULT_OK = 0;
        private static final int RESULT_USER_CANCELED = 1;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;
        private static final int RESULT_ITEM_UNAVAILABLE = 4;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        private final Context mContext;
        /** Product id to its details' JSON. */
        private final Map<String, String> mCatalog = new LinkedHashMap<String, String>();
        /** Purchase token to the owned purchase's JSON, signature and product id. */
        private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
        /** Product id to its most recent purchase, as the store's purchase history answers. */
        private final Map<String, String[]> mHistory = new LinkedHashMap<String, String[]>();

        public Stub(Context context) {
            mContext = context.getApplicationContext();
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public synchronized void addProduct(String sku, long priceAmountMicros, String currencyCode) throws JSONException {
            mCatalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode).toString());
        }

        /** The buy screen's answer for a product; unpaid, the user cancels and nothing is bought. */
        protected Intent answerPurchase(String sku, String developerPayload) {
            return new Intent().putExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED).putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }

        /** Records a purchase as owned and as its product's most recent purchase in the history. */
        protected synchronized void own(String purchaseJson, String signature) throws JSONException {
            JSONObject json = new JSONObject(purchaseJson);
            String[] purchase = {purchaseJson, signature, json.getString("productId")};
            mOwned.put(json.getString("purchaseToken"), purchase);
            mHistory.put(purchase[2], purchase);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (mCatalog.containsKey(sku)) {
                    details.add(mCatalog.get(sku));
                }
            }
            Bundle answer = response(RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!mCatalog.containsKey(sku)) {
                return response(RESULT_ITEM_UNAVAILABLE);
            }
            for (String[] purchase : mOwned.values()) {
                if (purchase[2].equals(sku)) {
                    return response(RESULT_ITEM_ALREADY_OWNED);
                }
            }
            Intent screen = new Intent(ACTION_BUY).putExtras(answerPurchase(sku, developerPayload));
            Bundle answer = response(RESULT_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            return purchaseLists(new ArrayList<String[]>(mOwned.values()));
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }

        @Override
        public synchronized Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
            return purchaseLists(new ArrayList<String[]>(mHistory.values()));
        }

        private static Bundle response(int responseCode) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", responseCode);
            return answer;
        }

        private static Bundle purchaseLists(ArrayList<String[]> purchases) {
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (String[] purchase : purchases) {
                data.add(purchase[0]);
                signatures.add(purchase[1]);
            }
            Bundle answer = response(RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }
    }
}
