package org.cocos2dx.cpp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.elsavik.BFacebook;
import com.obvovel.gcs.Utils;
import com.obvovel.time.R;
import com.pelbelix.BGameService;
import com.welrivex.BIAP;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the launcher, also opened by push notifications. It hands its lifecycle and
 * activity results to the Java side of the game.
 */
public class AppActivity extends Cocos2dxActivity {
    /** Token of the pending local pushes and tag of the shown ones. */
    private static final String LOCAL_PUSH = "local_push";
    private static final Handler sLocalPushHandler = new Handler(Looper.getMainLooper());
    private static int sLocalPushCount = 0;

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
     * is still in front.
     */
    @Override
    public void notifySendLocalPush(final String title, float delay) {
        final Context context = getApplicationContext();
        sLocalPushHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                String channelId = "";
                try {
                    channelId = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData.getString("com.obvovel.gcs.notification_channel_id");
                } catch (PackageManager.NameNotFoundException error) {
                    error.printStackTrace();
                }
                Intent intent = new Intent(context, AppActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_notification_art)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(LOCAL_PUSH, ++sLocalPushCount, builder.build());
            }
        }, LOCAL_PUSH, SystemClock.uptimeMillis() + (long) (delay * 1000));
    }

    /** Drops the pending local pushes and removes the shown ones. */
    @Override
    public void notifyCancelAllLocalPushes() {
        sLocalPushHandler.removeCallbacksAndMessages(LOCAL_PUSH);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for (; sLocalPushCount > 0; sLocalPushCount--) {
            notificationManager.cancel(LOCAL_PUSH, sLocalPushCount);
        }
    }
}
