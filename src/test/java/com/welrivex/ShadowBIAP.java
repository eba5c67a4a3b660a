/*
 * Replaces the five BIAP callbacks to the game with recorders that write each call's name and
 * arguments into GameTest.calls. The welrivex tests then assert on the initialisation, purchase,
 * consumption and validation responses in the order they arrive.
 */
package com.welrivex;

import static org.cocos2dx.cpp.GameTest.call;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what com.welrivex.BIAP hands to the game. */
@Implements(BIAP.class)
public class ShadowBIAP {
    @Implementation protected static void initRespond(boolean result) {call("initRespond", result);}
    @Implementation protected static void purchaseRespond(String productID, int type, int status) {call("purchaseRespond", productID, type, status);}
    @Implementation protected static void purchaseConsumeComplete(String productID) {call("purchaseConsumeComplete", productID);}
    @Implementation protected static void purchaseRespondWithAdditionalInfoValidation(String productID, String data, String signature) {call("purchaseRespondWithAdditionalInfoValidation", productID, data, signature);}
    @Implementation protected static void purchaseRespondWithGCSValidation(String productID, String token, int type, int status) {call("purchaseRespondWithGCSValidation", productID, token, type, status);}
}
