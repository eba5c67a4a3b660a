/*
 * Exercises the in-app billing bridge BIAP against an IInAppBillingService.Stub bound for the
 * store's billing intent, and checks what BIAP hands the game through ShadowBIAP into
 * GameTest.calls. init binds the store, starts BIAP with a freshly generated RSA public key and
 * waits until the catalog answers. Purchases then go through the buy screen, whose pending intent
 * is answered back through the activity's onActivityResult. PaidStore signs each purchase with a
 * private key, so that signature checks, consumption and restore can all be traced. waitFor awaits
 * BIAP's background work.
 */
package com.welrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.cocos2dx.cpp.GameTest;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class BIAPTest extends GameTest {
    /** The store set to paid, for tests only: its buy screen answers with a purchase signed with the given key. */
    static class PaidStore extends IInAppBillingService.Stub {
        private final PrivateKey mKey;
        /**
         * Orders are numbered from 1, and each gives purchaseToken token-N and orderId order-N, so
         * the second purchase in a test carries token-2.
         */
        private int mOrders = 0;

        PaidStore(Context context, PrivateKey key) {
            super(context);
            mKey = key;
        }

        /**
         * Builds the purchase JSON, signs its bytes with SHA1withRSA, encodes the signature in
         * Base64 and registers the purchase with own(), so getPurchases lists it until it is
         * consumed. Tests also call buy directly to seed owned purchases without the buy screen.
         */
        String[] buy(String sku) throws Exception {
            mOrders++;
            String json = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + mOrders).put("orderId", "order-" + mOrders).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mKey);
            signer.update(json.getBytes());
            String signature = Base64.getEncoder().encodeToString(signer.sign());
            own(json, signature);
            return new String[] {json, signature};
        }

        @Override
        protected Intent answerPurchase(String sku, String developerPayload) {
            try {
                String[] purchase = buy(sku);
                return new Intent().putExtra(EXTRA_RESULT_CODE, Activity.RESULT_OK).putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }

        List<String> owned() {
            // Reads the store's owned list directly (API version 3, no continuation token); an
            // empty list means every purchase has been consumed.
            return getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        }
    }

    private static final KeyPair KEYS = keys();
    /**
     * PUBLIC_KEY is the public key's standard X.509 encoding in Base64, which is the form handed
     * to BIAP.
     */
    private static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

    /**
     * Each call returns a new, unrelated pair. aPurchaseSignedWithAnotherKeyIsAnError uses a
     * second pair so that its signatures fail against PUBLIC_KEY.
     */
    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    @Before
    public void resetPurchases() {
        // BIAP is a single shared instance, so its implementation is cleared and validation is
        // switched off before each test, undoing what an earlier test set up.
        ReflectionHelpers.setField(BIAP.getInstance(), "mImplemetation", null);
        BIAP.enableValidationService(0);
    }

    /** Puts the store on the device, where binding the billing service finds it, and sets the game's purchases up. */
    private <T extends IInAppBillingService.Stub> T init(T store) throws Exception {
        // Prices are given in millionths: 1990000 is reported as 1.99.
        store.addProduct("coins", 1990000, "USD");
        store.addProduct("gems", 990000, "USD");
        // Binding this intent lets BIAP's bindService reach the given store. Without it,
        // initialisation reports false, as initBindsTheStore shows.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), store);
        BIAP.iniPurchaseServiceGooglePlay(PUBLIC_KEY);
        // The looper is pumped until the catalog answers for coins, and only then is the
        // initRespond(true) call looked for.
        waitFor(() -> !BIAP.getPurchaseInfo("coins").isEmpty());
        assertTrue(calls.contains("initRespond(true)"));
        calls.clear();
        return store;
    }

    /** The buy screen started last answers through the activity's onActivityResult. */
    private void answerBuyScreen() {
        // The last IntentSender request carries the buy screen's pending intent. Its saved intent
        // is the answer the store prepared, and its EXTRA_RESULT_CODE becomes the result code,
        // falling back to 0 (RESULT_CANCELED) when absent.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        shadowOf(activity).callOnActivityResult(request.requestCode, screen.getIntExtra(IInAppBillingService.Stub.EXTRA_RESULT_CODE, 0), screen);
    }

    @Test
    public void initBindsTheStore() throws Exception {
        assertFalse(BIAP.isInited());
        BIAP.iniPurchaseServiceGooglePlay(PUBLIC_KEY);
        // With no service bound, BIAP reports initRespond(false) and stays uninitialised.
        waitFor(() -> calls.contains("initRespond(false)"));
        assertFalse(BIAP.isInited());

        calls.clear();
        init(new IInAppBillingService.Stub(activity));
        assertTrue(BIAP.isInited());
    }

    @Test
    public void productInfoComesFromTheCatalog() throws Exception {
        init(new IInAppBillingService.Stub(activity));
        // Info takes the form productId|currency|price| with an empty last field; an unknown
        // product gives an empty string.
        assertEquals("coins|USD|1.99|", BIAP.getPurchaseInfo("coins"));
        assertEquals("", BIAP.getPurchaseInfo("unknown"));
    }

    @Test
    public void theUnpaidStoreCancelsThePurchase() throws Exception {
        init(new IInAppBillingService.Stub(activity));
        BIAP.purchaseProduct("coins");
        answerBuyScreen();
        waitFor(() -> !calls.isEmpty());
        // The plain store's answer is reported with status 1. A verified paid purchase gives 0,
        // and a purchase with a bad signature gives 2.
        assertEquals(Collections.singletonList("purchaseRespond(coins, 0, 1)"), calls);
    }

    @Test
    public void aPaidPurchaseIsConsumedAndReported() throws Exception {
        PaidStore store = init(new PaidStore(activity, KEYS.getPrivate()));
        BIAP.purchaseProduct("coins");
        answerBuyScreen();
        waitFor(() -> !calls.isEmpty());
        assertEquals(Collections.singletonList("purchaseRespond(coins, 0, 0)"), calls);
        // Status 0 together with an empty owned list shows that the signed purchase was verified
        // and also consumed.
        assertTrue(store.owned().isEmpty());

        calls.clear();
        // With validation on, one purchase is reported twice: first with its token, then with its
        // raw JSON and signature.
        BIAP.enableValidationService(1);
        BIAP.purchaseProduct("gems");
        answerBuyScreen();
        waitFor(() -> calls.size() == 2);
        String json = "{\"productId\":\"gems\",\"purchaseToken\":\"token-2\",\"orderId\":\"order-2\"}";
        assertEquals("purchaseRespondWithGCSValidation(gems, token-2, 0, 0)", calls.get(0));
        assertTrue(calls.get(1).startsWith("purchaseRespondWithAdditionalInfoValidation(gems, " + json + ", "));
    }

    @Test
    public void aPurchaseSignedWithAnotherKeyIsAnError() throws Exception {
        PaidStore store = init(new PaidStore(activity, keys().getPrivate()));
        BIAP.purchaseProduct("coins");
        answerBuyScreen();
        waitFor(() -> !calls.isEmpty());
        // A signature that fails against PUBLIC_KEY is reported with status 2 and an empty product
        // id.
        assertEquals(Collections.singletonList("purchaseRespond(, 0, 2)"), calls);
    }

    @Test
    public void restoreConsumesEachOwnedPurchaseInTurn() throws Exception {
        PaidStore store = init(new PaidStore(activity, KEYS.getPrivate()));
        // With nothing owned, restore returns false and reports nothing, even after the looper
        // runs.
        assertFalse(BIAP.restorePaymentQueueTransactions());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        store.buy("coins");
        store.buy("gems");
        // With two owned purchases, restore returns true, then reports and consumes them one after
        // another in the order they were bought.
        assertTrue(BIAP.restorePaymentQueueTransactions());
        waitFor(() -> calls.size() == 2);
        assertEquals(Arrays.asList("purchaseRespond(coins, 0, 0)", "purchaseRespond(gems, 0, 0)"), calls);
        assertTrue(store.owned().isEmpty());
    }

    @Test
    public void consumeTransactionConsumesFromTheHistory() throws Exception {
        PaidStore store = init(new PaidStore(activity, KEYS.getPrivate()));
        BIAP.enableValidationService(1);
        store.buy("coins");
        // The owned purchase is found by product id and consumed, and the completion is reported
        // as purchaseConsumeComplete.
        BIAP.consumeTransaction("coins");
        waitFor(() -> !calls.isEmpty());
        assertTrue(store.owned().isEmpty());
        store.buy("coins");
        BIAP.consumeTransaction("coins");
        waitFor(() -> calls.size() == 2);
        assertTrue(store.owned().isEmpty());
        store.buy("gems");
        // An id with no owned purchase is still reported complete, while the gems purchase stays
        // owned, which leaves one.
        BIAP.consumeTransaction("absent");
        waitFor(() -> calls.size() == 3);
        assertEquals(Arrays.asList("purchaseConsumeComplete(coins)", "purchaseConsumeComplete(coins)", "purchaseConsumeComplete(absent)"), calls);
        assertEquals(1, store.owned().size());
    }

    @Test
    public void destroyUnbindsTheService() throws Exception {
        init(new IInAppBillingService.Stub(activity));
        // The unbind happens before destroyBIAP returns: no bound connection remains right
        // afterwards.
        BIAP.destroyBIAP();
        assertFalse(BIAP.isInited());
        assertTrue(shadowOf((Application) RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
