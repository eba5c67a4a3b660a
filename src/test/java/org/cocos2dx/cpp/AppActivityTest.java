/*
 * Destroys the activity GameTest created and starts a fresh AppActivity. It then checks that the
 * new activity keeps running, has created the gcs_channel notification channel, and has recorded
 * Init() exactly once since calls was cleared.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class AppActivityTest extends GameTest {
    /** The start: README's start command runs this test alone. */
    @Test
    public void start() {
        controller.pause().stop().destroy();
        // Assigning the new controller lets GameTest.stopGame destroy this activity after the
        // test.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        assertFalse(activity.isFinishing());
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("gcs_channel"));
        assertEquals(1, Collections.frequency(calls, "Init()"));
        System.out.println("AppActivity is running");
    }
}
