package org.cocos2dx.cpp;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.AlarmManagerCompat;

import com.elsavik.BFacebook;
import com.obvovel.gcs.Utils;
import com.pelbelix.BGameService;
import com.welrivex.BIAP;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the launcher, also opened by push notifications. It hands its lifecycle and
 * activity results to the Java side of the game.
 */
public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.OnCreate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utils.OnNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BGameService.callOnStartEvent();
        BGameService.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BGameService.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BGameService.callOnStopEvent();
    }

    @Override
    protected void onDestroy() {
        Utils.OnDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BFacebook.onActivityResult(requestCode, resultCode, data);
        BGameService.onActivityResult(requestCode, resultCode, data);
        BIAP.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a notification with the title once delay seconds have passed, whether or not the game
     * is still in front or still running, through an alarm that wakes the device.
     */
    @Override
    public void notifySendLocalPush(String title, float delay) {
        SharedPreferences preferences = getSharedPreferences(LocalPushReceiver.LOCAL_PUSH, MODE_PRIVATE);
        int id = preferences.getInt("count", 0) + 1;
        preferences.edit().putInt("count", id).commit();
        AlarmManagerCompat.setExact((AlarmManager) getSystemService(Context.ALARM_SERVICE), AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + (long) (delay * 1000), LocalPushReceiver.alarm(this, id, title));
    }

    /** Drops the pending local pushes and removes the shown ones, as many as were sent since the last cancel. */
    @Override
    public void notifyCancelAllLocalPushes() {
        SharedPreferences preferences = getSharedPreferences(LocalPushReceiver.LOCAL_PUSH, MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id = preferences.getInt("count", 0); id > 0; id--) {
            alarmManager.cancel(LocalPushReceiver.alarm(this, id, null));
            notificationManager.cancel(LocalPushReceiver.LOCAL_PUSH, id);
        }
        preferences.edit().remove("count").commit();
    }
}
