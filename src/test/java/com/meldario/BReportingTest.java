/*
 * Checks that ratingForceShow opens the given store URI through an ACTION_VIEW intent started from
 * the game activity, with the URI passed through unchanged.
 */
package com.meldario;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.cocos2dx.cpp.GameTest;
import org.junit.Test;

public class BReportingTest extends GameTest {
    @Test
    public void ratingOpensTheStorePage() {
        BReporting.ratingForceShow("market://details?id=com.obvovel.time");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.obvovel.time", intent.getDataString());
    }
}
