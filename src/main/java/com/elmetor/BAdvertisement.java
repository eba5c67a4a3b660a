/*
 * Bridges the Cocos2d-x game's native code and the Appodeal SDK. Native code calls the static
 * methods to initialize the SDK, set the user, control caching and show ads, and each of them uses
 * the current Cocos2dxActivity. The native methods declared here carry ad events back, and the two
 * callback classes invoke them. Ad events reach native code only after initAppodeal has registered
 * those callback objects.
 */
package com.elmetor;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.UserSettings;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BAdvertisement {
    /**
     * Eagerly created singleton with no state; the callback classes reach the native methods
     * through it.
     */
    private static final BAdvertisement mInstance = new BAdvertisement();

    public static BAdvertisement getInstance() {
        return mInstance;
    }

    public Cocos2dxActivity getGameActivity() {
        return (Cocos2dxActivity) Cocos2dxActivity.getContext();
    }

    public static native void rewardedVideoLoaded();
    public static native void rewardedVideoFailToPresent();
    public static native void rewardedVideoDidPresent();
    public static native void rewardedVideoDidFinish(int val, String name);

    public static native void interstitialLoaded();
    public static native void interstitialFailToPresent();
    public static native void interstitialDidPresent();
    public static native void interstitialDidFinish();

    public static void setUserId(String user_id) {
        UserSettings userSettings = Appodeal.getUserSettings(getInstance().getGameActivity());
        userSettings.setUserId(user_id);
    }

    public static void initAppodeal(String appKey, int adTypes) {
        Appodeal.initialize(getInstance().getGameActivity(), appKey, adTypes);

        // adTypes is a bit mask, so each callback set is registered only when its bit is present;
        // a mask with just the interstitial bit leaves rewarded-video events unreported.
        if ((adTypes & Appodeal.INTERSTITIAL) != 0) {
            Appodeal.setInterstitialCallbacks(new AppodealInterstitialCallbacks());
        }
        if ((adTypes & Appodeal.REWARDED_VIDEO) != 0) {
            Appodeal.setRewardedVideoCallbacks(new AppodealRewardedVideoCallbacks());
        }
    }

    public static void showRewardedVideo(String placement) {
        Appodeal.show(getInstance().getGameActivity(), Appodeal.REWARDED_VIDEO, placement);
    }

    public static boolean canShowRewardedVideo(String placement) {
        return Appodeal.canShow(Appodeal.REWARDED_VIDEO, placement);
    }

    public static void setTestModeState(boolean state) {
        Appodeal.setTesting(state);
    }

    public static void setAutoCacheEnable(boolean state, int adTypes) {
        // The SDK takes the ad types first and the flag second, the reverse of this method's
        // parameters.
        Appodeal.setAutoCache(adTypes, state);
    }

    public static void cacheAd(int adTypes) {
        Appodeal.cache(getInstance().getGameActivity(), adTypes);
    }

    public static void showInterstitialAd() {
        Appodeal.show(getInstance().getGameActivity(), Appodeal.INTERSTITIAL);
    }

    public static boolean canShowInterstitialAd() {
        return Appodeal.canShow(Appodeal.INTERSTITIAL);
    }
}
