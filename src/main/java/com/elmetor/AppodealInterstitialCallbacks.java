/*
 * Forwards Appodeal interstitial events to native code through BAdvertisement: a load, a show and
 * a close each log a warning and then call the matching native method, while failed loads, clicks
 * and expiry are received but ignored. It is registered only when initAppodeal's type mask
 * includes interstitials.
 */
package com.elmetor;

import android.util.Log;

import com.appodeal.ads.InterstitialCallbacks;

public class AppodealInterstitialCallbacks implements InterstitialCallbacks {
    @Override
    public void onInterstitialLoaded(boolean isPrecache) {
        Log.w("AppodealInterstitialCallbacks", "BAdvertisement " + "onInterstitialLoaded");
        BAdvertisement.getInstance().interstitialLoaded();
    }

    @Override
    public void onInterstitialFailedToLoad() {
    }

    @Override
    public void onInterstitialShown() {
        Log.w("AppodealInterstitialCallbacks", "BAdvertisement " + "onInterstitialShown");
        BAdvertisement.getInstance().interstitialDidPresent();
    }

    @Override
    public void onInterstitialClicked() {
    }

    @Override
    public void onInterstitialClosed() {
        Log.w("AppodealInterstitialCallbacks", "BAdvertisement " + "onInterstitialClosed");
        BAdvertisement.getInstance().interstitialDidFinish();
    }

    @Override
    public void onInterstitialExpired() {
    }
}
