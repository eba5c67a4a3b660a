/*
 * Checks BAdvertisement's Appodeal bridge: init with an ad-type mask, manual caching, and the show
 * and reward flows. Each step is observed as callbacks recorded in calls after the main looper is
 * idled. Appodeal keeps its state in static fields that outlive a single test. So resetTheSdk
 * clears the registered interstitial and rewarded callbacks and turns auto-cache back on before
 * every test.
 */
package com.elmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.UserSettings;

import org.cocos2dx.cpp.GameTest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

public class BAdvertisementTest extends GameTest {
    @Before
    public void resetTheSdk() {
        // Without these resets, a listener registered by an earlier test would still receive
        // events and add duplicate entries to calls.
        ReflectionHelpers.setStaticField(Appodeal.class, "sInterstitialCallbacks", null);
        ReflectionHelpers.setStaticField(Appodeal.class, "sRewardedVideoCallbacks", null);
        Appodeal.setAutoCache(Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO, true);
    }

    private static void idle() {
        // Load and show callbacks show up only once the main looper runs its queued work, so each
        // test idles before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initLoadsTheRequestedTypes() {
        // Adding REWARDED_VIDEO to the mask loads both types. The second half shows that the mask
        // 3 alone loads only the interstitial.
        BAdvertisement.initAppodeal("key", 3 | Appodeal.REWARDED_VIDEO);
        idle();
        assertEquals(Arrays.asList("interstitialLoaded()", "rewardedVideoLoaded()"), calls);

        calls.clear();
        // Clearing the rewarded listener first shows that init with mask 3 does not register one
        // again.
        ReflectionHelpers.setStaticField(Appodeal.class, "sRewardedVideoCallbacks", null);
        BAdvertisement.initAppodeal("key", 3);
        idle();
        assertEquals(Collections.singletonList("interstitialLoaded()"), calls);
        assertEquals(null, ReflectionHelpers.getStaticField(Appodeal.class, "sRewardedVideoCallbacks"));
    }

    @Test
    public void interstitialShowsOnceUntilTheNextLoad() {
        BAdvertisement.initAppodeal("key", 3);
        idle();
        assertTrue(BAdvertisement.canShowInterstitialAd());
        calls.clear();
        BAdvertisement.showInterstitialAd();
        // Showing uses up the loaded interstitial. canShow turns true again only after the
        // auto-cache reload reports interstitialLoaded.
        assertFalse(BAdvertisement.canShowInterstitialAd());
        idle();
        assertEquals(Arrays.asList("interstitialDidPresent()", "interstitialDidFinish()", "interstitialLoaded()"), calls);
        assertTrue(BAdvertisement.canShowInterstitialAd());
    }

    @Test
    public void rewardedVideoGivesThePlacementsReward() {
        // The placement's reward of 2.9 gems reaches the game as 2, because the amount is cut to
        // an int on its way to rewardedVideoDidFinish.
        Appodeal.setReward("level_end", 2.9, "gems");
        BAdvertisement.initAppodeal("key", Appodeal.REWARDED_VIDEO);
        idle();
        assertTrue(BAdvertisement.canShowRewardedVideo("level_end"));
        calls.clear();
        BAdvertisement.showRewardedVideo("level_end");
        idle();
        assertEquals(Arrays.asList("rewardedVideoDidPresent()", "rewardedVideoDidFinish(2, gems)", "rewardedVideoLoaded()"), calls);
    }

    @Test
    public void anEmptyAppKeyFailsTheLoad() {
        // An empty app key makes the rewarded load fail. The failure is reported as
        // rewardedVideoFailToPresent and leaves nothing showable.
        BAdvertisement.initAppodeal("", Appodeal.REWARDED_VIDEO);
        idle();
        assertEquals(Collections.singletonList("rewardedVideoFailToPresent()"), calls);
        assertFalse(BAdvertisement.canShowRewardedVideo("level_end"));
    }

    @Test
    public void withoutAutoCacheNothingLoadsUntilCached() {
        // With auto-cache off before init, init loads nothing until cacheAd is called with the
        // same mask.
        BAdvertisement.setAutoCacheEnable(false, 3);
        BAdvertisement.initAppodeal("key", 3);
        idle();
        assertTrue(calls.isEmpty());
        assertFalse(BAdvertisement.canShowInterstitialAd());
        BAdvertisement.cacheAd(3);
        idle();
        assertEquals(Collections.singletonList("interstitialLoaded()"), calls);
        assertTrue(BAdvertisement.canShowInterstitialAd());
    }

    @Test
    public void userIdAndTestModeReachTheSdk() {
        BAdvertisement.setUserId("p1");
        BAdvertisement.setTestModeState(true);
        // The user id and test flag are read back from the SDK's private fields by reflection, to
        // confirm the bridge passed them on.
        UserSettings userSettings = Appodeal.getUserSettings(activity);
        assertEquals("p1", ReflectionHelpers.getField(userSettings, "mUserId"));
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(Appodeal.class, "sTesting"));
    }
}
