/*
 * Stand-in for the Appodeal SDK (an ad service, not rebuilt; not served here). No UI and no
 * network: an ad type loads when it is cached, a loaded ad can be shown once, and every event
 * reaches the callbacks on the main thread. An empty app key fails every load.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs without network or UI, unlike the real SDK, which downloads and displays ads: with a
 * non-empty app key, cache marks the requested types loaded at once on the main thread, and show
 * fires shown, then finished and closed, without waiting for the user.
 */
public class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int REWARDED_VIDEO = 128;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final UserSettings sUserSettings = new UserSettings();
    /** Rewards per placement, as the ad network's dashboard would give them: amount and currency. */
    private static final Map<String, Object[]> sRewards = new HashMap<String, Object[]>();
    private static String sAppKey;
    private static int sLoaded = 0;
    private static int sAutoCacheOff = 0;
    private static boolean sTesting = false;
    private static InterstitialCallbacks sInterstitialCallbacks;
    private static RewardedVideoCallbacks sRewardedVideoCallbacks;

    /** The reward that showing a rewarded video at this placement gives. */
    public static void setReward(String placement, double amount, String currency) {
        sRewards.put(placement, new Object[] {amount, currency});
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
        sAppKey = appKey;
        sLoaded = 0;
        cache(activity, adTypes & ~sAutoCacheOff);
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        sInterstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        sRewardedVideoCallbacks = callbacks;
    }

    /**
     * The flag is stored but never read here, so test mode changes nothing, unlike the real SDK,
     * which serves test ads.
     */
    public static void setTesting(boolean testing) {
        sTesting = testing;
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
        sAutoCacheOff = autoCache ? sAutoCacheOff & ~adTypes : sAutoCacheOff | adTypes;
    }

    public static UserSettings getUserSettings(Context context) {
        return sUserSettings;
    }

    public static void cache(Activity activity, final int adTypes) {
        final boolean loads = sAppKey != null && !sAppKey.isEmpty();
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loads) {
                    sLoaded |= adTypes & (INTERSTITIAL | REWARDED_VIDEO);
                }
                if ((adTypes & INTERSTITIAL) != 0 && sInterstitialCallbacks != null) {
                    if (loads) sInterstitialCallbacks.onInterstitialLoaded(false);
                    else sInterstitialCallbacks.onInterstitialFailedToLoad();
                }
                if ((adTypes & REWARDED_VIDEO) != 0 && sRewardedVideoCallbacks != null) {
                    if (loads) sRewardedVideoCallbacks.onRewardedVideoLoaded(false);
                    else sRewardedVideoCallbacks.onRewardedVideoFailedToLoad();
                }
            }
        });
    }

    public static boolean canShow(int adTypes) {
        return (sLoaded & adTypes) != 0;
    }

    public static boolean canShow(int adTypes, String placement) {
        return canShow(adTypes);
    }

    public static boolean show(Activity activity, int adTypes) {
        return show(activity, adTypes, "default");
    }

    public static boolean show(Activity activity, int adTypes, String placement) {
        final int shown = sLoaded & adTypes;
        if (shown == 0) {
            return false;
        }
        sLoaded &= ~shown;
        final Object[] reward = sRewards.containsKey(placement) ? sRewards.get(placement) : new Object[] {0.0, ""};
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((shown & INTERSTITIAL) != 0 && sInterstitialCallbacks != null) {
                    sInterstitialCallbacks.onInterstitialShown();
                    sInterstitialCallbacks.onInterstitialClosed();
                }
                if ((shown & REWARDED_VIDEO) != 0 && sRewardedVideoCallbacks != null) {
                    sRewardedVideoCallbacks.onRewardedVideoShown();
                    sRewardedVideoCallbacks.onRewardedVideoFinished((Double) reward[0], (String) reward[1]);
                    sRewardedVideoCallbacks.onRewardedVideoClosed(true);
                }
            }
        });
        if ((shown & ~sAutoCacheOff) != 0) {
            cache(activity, shown & ~sAutoCacheOff);
        }
        return true;
    }
}
