package org.cocos2dx.cpp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.obvovel.time.R;

/**
 * Shows a local push when its alarm goes off, also after Android has ended the game's process; the
 * notification opens the game.
 */
public class LocalPushReceiver extends BroadcastReceiver {
    /** Tag of the shown local pushes, and name of the preferences that keep how many were sent. */
    static final String LOCAL_PUSH = "local_push";

    /** The alarm's broadcast for the local push with the id; its request code is the id. */
    static PendingIntent alarm(Context context, int id, String title) {
        Intent intent = new Intent(context, LocalPushReceiver.class).putExtra("id", id).putExtra("title", title);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent push) {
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
                .setContentTitle(push.getStringExtra("title"))
                .setSmallIcon(R.drawable.ic_notification_art)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(LOCAL_PUSH, push.getIntExtra("id", 0), builder.build());
    }
}
