/*
 * Forwards Appodeal rewarded-video events to native code through BAdvertisement, logging a warning
 * before each call. Load, load failure, show and finish reach native code, while close, expiry and
 * click are ignored, so native code learns of the reward only from the finish event.
 */
package com.elmetor;

import android.util.Log;

import com.appodeal.ads.RewardedVideoCallbacks;

class AppodealRewardedVideoCallbacks implements RewardedVideoCallbacks {
    @Override
    public void onRewardedVideoLoaded(boolean isPrecache) {
        Log.w("AppodealRewardedVideoCallbacks", "BAdvertisement " + "onRewardedVideoLoaded");
        BAdvertisement.getInstance().rewardedVideoLoaded();
    }

    @Override
    public void onRewardedVideoFailedToLoad() {
        Log.w("AppodealRewardedVideoCallbacks", "BAdvertisement " + "onRewardedVideoFailedToLoad");
        BAdvertisement.getInstance().rewardedVideoFailToPresent();
    }

    @Override
    public void onRewardedVideoShown() {
        Log.w("AppodealRewardedVideoCallbacks", "BAdvertisement " + "onRewardedVideoShown");
        BAdvertisement.getInstance().rewardedVideoDidPresent();
    }

    @Override
    public void onRewardedVideoFinished(double amount, String name) {
        Log.w("AppodealRewardedVideoCallbacks", "BAdvertisement " + "onRewardedVideoFinished");
        // The cast truncates the reward amount toward zero, so 2.9 arrives as 2 and 0.5 as 0.
        BAdvertisement.getInstance().rewardedVideoDidFinish((int) amount, name);
    }

    @Override
    public void onRewardedVideoClosed(boolean finished) {
    }

    @Override
    public void onRewardedVideoExpired() {
    }

    @Override
    public void onRewardedVideoClicked() {
    }
}
