/*
 * Drives the game-services bridge BGameService through a running AppActivity under Robolectric and
 * checks what it hands back to the game, as ShadowBGameService records it in the shared calls
 * list. Sign-in is tested by answering the started sign-in screen through the activity's
 * onActivityResult with request code 9001. Achievement calls are checked against the static
 * sUnlocked and sSteps collections of Games.Achievements, read by reflection. Other tests cover
 * reading the store version from a page on a local HTTP server, device facts, time-zone offsets,
 * and local pushes that are scheduled as alarms.
 */
package com.pelbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameTest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class BGameServiceTest extends GameTest {
    /**
     * JUnit runs this after GameTest.startGame, so the activity already exists. Clearing the
     * signed-in player makes every test begin signed out. Clearing calls after the idle drops
     * whatever initialisation reported, so assertions see only the test's own calls.
     */
    @Before
    public void initGameService() {
        GoogleApiClient.setSignedInPlayer(null);
        BGameService.initGameServiceGooglePlay();
        idle();
        calls.clear();
    }

    /**
     * Runs every task queued on the main looper, so that work the service posted has reached the
     * shadows before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next activity started for result and checks that it is the sign-in screen at
     * request code 9001; signIn answers with the same code through onActivityResult.
     */
    private void assertSignInScreenStarted() {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Auth.GoogleSignInApi.ACTION_SIGN_IN, screen.intent.getAction());
        assertEquals(9001, screen.requestCode);
    }

    /**
     * With no signed-in player, the login attempt opens the screen, and an OK result carrying the
     * player id as EXTRA_PLAYER_ID completes it. The idle after each step lets the posted
     * responses arrive.
     */
    private void signIn(String playerId) {
        BGameService.authentificatePlayer();
        idle();
        assertSignInScreenStarted();
        shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra(Auth.GoogleSignInApi.EXTRA_PLAYER_ID, playerId));
        idle();
    }

    @Test
    public void signInThroughTheSignInScreen() {
        signIn("p1");
        // The first attempt is reported as a failure with message "try resolve" before the
        // screen's result reports success; empty strings show as nothing between the commas.
        assertEquals(Arrays.asList("authRespond(false, , , try resolve)", "authRespond(true, p1, , )"), calls);
    }

    @Test
    public void aCanceledSignInIsReported() {
        BGameService.authentificatePlayer();
        idle();
        assertSignInScreenStarted();
        shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_CANCELED, null);
        idle();
        // Only the last call is checked, because the attempt that opened the screen has already
        // reported its own failure.
        assertEquals("authRespond(false, , , canceled)", calls.get(calls.size() - 1));
    }

    @Test
    public void aPlayerSignedInThroughTheScreenIsReconnectedAfterAStopAndOfferedTheScreenAgainWhenSignedOut() {
        signIn("p1");
        BGameService.callOnStopEvent();
        BGameService.callOnStartEvent();
        idle();
        // subList(1, ...) skips the initial "try resolve" failure, leaving one success from the
        // screen and one from reconnecting on start, which opens no screen.
        assertEquals(Arrays.asList("authRespond(true, p1, , )", "authRespond(true, p1, , )"), calls.subList(1, calls.size()));
        BGameService.postAchievement("a4", 100, 1);
        // The achievement reaching the static unlocked set shows that the reconnected client
        // accepts calls.
        assertTrue(ReflectionHelpers.<Set<String>>getStaticField(Games.Achievements.class, "sUnlocked").contains("a4"));

        // The player signs out on the device; the next login offers the sign-in screen again.
        BGameService.callOnStopEvent();
        GoogleApiClient.setSignedInPlayer(null);
        BGameService.authentificatePlayer();
        idle();
        assertSignInScreenStarted();
    }

    @Test
    public void loginViewStartsTheSignInScreen() {
        // No idle is needed here, unlike authentificatePlayer: the screen has already started when
        // showPlayerLoginView returns.
        BGameService.showPlayerLoginView();
        assertSignInScreenStarted();
    }

    @Test
    public void achievementsChangeOnlyWhileConnected() {
        // These are static collections, so an earlier test can leave entries in them (a4 above);
        // clearing them lets the exact-contents asserts below hold.
        Set<String> unlocked = ReflectionHelpers.getStaticField(Games.Achievements.class, "sUnlocked");
        Map<String, Integer> steps = ReflectionHelpers.getStaticField(Games.Achievements.class, "sSteps");
        unlocked.clear();
        steps.clear();
        // While signed out, both the post and the view request are dropped: nothing unlocks and no
        // screen starts.
        BGameService.postAchievement("a1", 100, 1);
        BGameService.showAchievementsView();
        assertTrue(unlocked.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        signIn("p1");
        BGameService.postAchievement("a1", 100, 1);
        BGameService.postAchievement("a2", 50, 3);
        assertEquals(Collections.singleton("a1"), unlocked);
        // a1, posted with (100, 1), ends up only in unlocked; a2, posted with (50, 3), ends up
        // only in steps, with the value 3.
        assertEquals(Collections.singletonMap("a2", 3), steps);
        BGameService.showAchievementsView();
        // The achievements view is started with a plain startActivity rather than for a result, so
        // it is read with getNextStartedActivity.
        assertEquals(Games.Achievements.ACTION_VIEW_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void startAndStopEventsReconnectAndDisconnect() {
        // With a player already signed in, login connects without any screen, so calls begin with
        // a success rather than "try resolve".
        GoogleApiClient.setSignedInPlayer("p1");
        BGameService.authentificatePlayer();
        idle();
        BGameService.callOnStopEvent();
        // A post made between stop and start is dropped: a3 never reaches the unlocked set, even
        // after the reconnect.
        BGameService.postAchievement("a3", 100, 1);
        BGameService.callOnStartEvent();
        idle();
        assertEquals(Arrays.asList("authRespond(true, p1, , )", "authRespond(true, p1, , )"), calls);
        assertTrue(!ReflectionHelpers.<Set<String>>getStaticField(Games.Achievements.class, "sUnlocked").contains("a3"));
    }

    @Test
    public void storeVersionIsReadFromTheStorePage() throws Exception {
        // The version is in the span with class htlgb that follows the "Current Version" label.
        // The /other path serves a page without that label, and its version is reported as null;
        // 1.0 is the app's own version.
        String page = "<div class=\"x\">Current Version</div><span class=\"y\"><div class=\"z\"><span class=\"htlgb\">1.2.3</span>"
                + "</div></span><div class=\"w\">more</div><span class=\"v\">end</span>";
        String url = serve(exchange -> respond(exchange, 200, (exchange.getRequestURI().getPath().equals("/app") ? page : "<html></html>").getBytes()));
        // checkAppVersions reports before it returns, because calls is asserted with no idle or
        // waitFor in between.
        BGameService.checkAppVersions(url + "/app");
        BGameService.checkAppVersions(url + "/other");
        assertEquals(Arrays.asList("checkAppVersionsCallback(1.2.3, 1.0)", "checkAppVersionsCallback(null, 1.0)"), calls);
    }

    @Test
    public void deviceFacts() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("acme X1");
        // The manufacturer is capitalised and is not repeated when the model already starts with
        // it: "acme" with "acme X1" and "acme" with "X1" both give "Acme X1".
        assertEquals("Acme X1", BGameService.getDeviceType());
        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", BGameService.getDeviceType());
        assertEquals(Build.VERSION.RELEASE, BGameService.getOSVersion());

        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            // Only whole hours are kept, and the half hour is dropped toward zero: +05:30 gives 5
            // and -03:30 gives -3.
            assertEquals(5, BGameService.getLocalTimeZoneOffsetFromGMT());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            assertEquals(-3, BGameService.getLocalTimeZoneOffsetFromGMT());
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assert fails,
            // keeping later tests unaffected.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void localPushesAreAlarmsThatShowWhenTheyFireAndCancelRemovesThem() {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Reading the elapsed clock before scheduling lets trigger times be compared exactly.
        // Delays are in seconds, so 60 becomes now + 60000 ms.
        long now = SystemClock.elapsedRealtime();
        BGameService.sendLocalPush("Your energy is full", 7200);
        BGameService.sendLocalPush("Come back", 60);
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm soon = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, soon.getType());
        // Both pushes stay scheduled. The earliest is the 60-second one, set as a wake-up alarm on
        // the elapsed-realtime clock.
        assertEquals(now + 60000, soon.getTriggerAtMs());

        // The player leaves and the game's process ends; the alarm still shows its push.
        controller.pause().stop().destroy();
        // The alarm is fired after the activity is destroyed, so the push must show without a
        // running activity. Only the fired alarm goes away, which leaves the 7200-second one next.
        alarms.fireAlarm(soon);
        idle();
        assertEquals(now + 7200000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        List<Notification> shown = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Come back", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Tapping the shown notification opens AppActivity.
        assertEquals(AppActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // A fresh activity replaces the destroyed one, and assigning it to controller lets
        // GameTest.stopGame destroy it. cancelAllLocalPushes then clears both the pending alarm
        // and the notification already shown.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        BGameService.cancelAllLocalPushes();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }
}
