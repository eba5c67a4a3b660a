/*
 * Robolectric shadow that replaces each of BAdvertisement's rewarded and interstitial event
 * callbacks with a GameTest.call. That call logs the method name and its arguments in order.
 * BAdvertisementTest then compares this log with the sequence each load, show or failure should
 * produce.
 */
package com.elmetor;

import static org.cocos2dx.cpp.GameTest.call;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what com.elmetor.BAdvertisement hands to the game. */
@Implements(BAdvertisement.class)
public class ShadowBAdvertisement {
    @Implementation protected static void rewardedVideoLoaded() {call("rewardedVideoLoaded");}
    @Implementation protected static void rewardedVideoFailToPresent() {call("rewardedVideoFailToPresent");}
    @Implementation protected static void rewardedVideoDidPresent() {call("rewardedVideoDidPresent");}
    /**
     * The reward amount already arrives here as an int, which is why a 2.9 reward is logged as 2.
     */
    @Implementation protected static void rewardedVideoDidFinish(int val, String name) {call("rewardedVideoDidFinish", val, name);}
    @Implementation protected static void interstitialLoaded() {call("interstitialLoaded");}
    @Implementation protected static void interstitialFailToPresent() {call("interstitialFailToPresent");}
    @Implementation protected static void interstitialDidPresent() {call("interstitialDidPresent");}
    @Implementation protected static void interstitialDidFinish() {call("interstitialDidFinish");}
}
