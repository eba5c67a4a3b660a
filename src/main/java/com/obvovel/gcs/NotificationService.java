/*
 * Turns an incoming push message bundle into a system notification. onMessageReceived reads
 * settings from the app's manifest meta-data (target activity class, channel id, icons) and
 * derives a time-based id with createIdentifier. It may download a picture through
 * checkAttachmentExtension and getBitmapFromUrl, adds one action per entry of a JSON button array,
 * and posts the result with NotificationManager.notify under that id. Every PendingIntent carries
 * a bundle with the notification id and message text under INTENT_NOTIFICATION, so the opened
 * activity or NotificationCloseReceiver can tell which notification it came from. The picture
 * download runs synchronously inside the same call, so it blocks the caller for up to the
 * connection timeouts.
 */
package com.obvovel.gcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService {

    /**
     * String with the message key that contains the message of the notification.
     */
    public final static String INTENT_NOTIFICATION_MESSAGE = "message";

    /**
     * String with the id key that contains the unique identifier the notification.
     */
    public final static String INTENT_NOTIFICATION_ID = "id";

    /**
     * String with the notification key that contains an id and a message of the clicked notification.
     */
    public final static String INTENT_NOTIFICATION = "notification";

    /**
     * Notification close action id.
     */
    public final static String CLOSE_ACTION = "com.obvovel.gcs.close";

    /**
     * Request codes keep the PendingIntents of each notification apart, from its id times 10:
     * content intent plus 1, delete intent plus 2, button i plus 3 + i.
     */
    private static final int DEFAULT_INTENT_REQUEST_CODE = 0x1;

    /**
     * Default intent action id.
     */
    private static final String DEFAULT_INTENT_OPEN_ACTION_NAME = "default";
    /**
     * Keys read from the message bundle; the button keys are read from each object of the JSON
     * array stored under "btns", so JSON_KEY_TITLE and JSON_KEY_BUTTON_TITLE share a value but
     * apply at different levels.
     */
    private static final String JSON_KEY_BUTTONS = "btns";
    private static final String JSON_KEY_BUTTON_TITLE = "title";
    private static final String JSON_KEY_BUTTON_ID = "id";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_BODY = "body";
    private static final String JSON_KEY_MESSAGE = "message";

    /**
     * Builds and shows a notification from the received message data.
     */
    public static void onMessageReceived(final Bundle data, Context context) {
        // Any exception in the whole build, such as a malformed button array, a button without a
        // title or a failed meta-data lookup, is caught at the end and only printed, and then no
        // notification is posted.
        try {
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // The same id serves as the notify id and as the base of every request code below, so
            // intents of different notifications do not replace each other.
            int id = createIdentifier();
            Intent launchIntent = new Intent();
            Bundle parameters = new Bundle();
            parameters.putInt(INTENT_NOTIFICATION_ID, id);
            parameters.putString(INTENT_NOTIFICATION_MESSAGE, data.getString(JSON_KEY_MESSAGE));
            // Class of the activity opened by a tap, taken from manifest meta-data, with an empty
            // string when the key is absent.
            String intentClassName = bundle.getString("com.obvovel.gcs.notification_activity", "");
            launchIntent.setClassName(context.getApplicationContext().getPackageName(), intentClassName);
            // The fixed action "default" lets the activity tell a plain tap apart from a button
            // press, whose action is the button's id.
            launchIntent.setAction(DEFAULT_INTENT_OPEN_ACTION_NAME);
            launchIntent.putExtra(INTENT_NOTIFICATION, parameters);
            // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing instance of the
            // activity through onNewIntent instead of stacking a new one.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            String channelId = bundle.getString("com.obvovel.gcs.notification_channel_id", "");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
            // A picture is fetched only when the url ends in a known image extension; if the
            // download or decoding fails, the notification is shown without it.
            if (data.containsKey(JSON_KEY_URL) && checkAttachmentExtension(data.getString(JSON_KEY_URL))) {
                Bitmap bitmap = getBitmapFromUrl(data.getString(JSON_KEY_URL));
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                }
            }

            if (data.containsKey(JSON_KEY_BUTTONS)) {
                // The value is a JSON array string such as
                // [{"title":"Open","id":"open"},{"title":"Dismiss"}]: the first entry opens the
                // activity with action "open", the second, having no id, becomes a close button.
                JSONArray menu = new JSONArray(data.getString(JSON_KEY_BUTTONS));
                for (int i = 0; i < menu.length(); i++) {
                    JSONObject jsonObject = menu.getJSONObject(i);
                    String title = jsonObject.getString(JSON_KEY_BUTTON_TITLE);

                    Bundle notificationButtonBundle = new Bundle();
                    notificationButtonBundle.putInt(INTENT_NOTIFICATION_ID, id);
                    notificationButtonBundle.putString(INTENT_NOTIFICATION_MESSAGE, data.getString(JSON_KEY_MESSAGE));
                    // All buttons share one icon from meta-data; Bundle.getInt yields 0 when the
                    // key is absent.
                    int buttonId = bundle.getInt("com.obvovel.gcs.notification_action_icon");
                    if (jsonObject.has(JSON_KEY_BUTTON_ID)) {
                        Intent buttonIntent = new Intent();
                        buttonIntent.setClassName(context.getApplicationContext().getPackageName(), intentClassName);
                        buttonIntent.setAction(jsonObject.getString(JSON_KEY_BUTTON_ID));
                        buttonIntent.putExtra(INTENT_NOTIFICATION, notificationButtonBundle);
                        buttonIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with the same
                        // request code and replaces its extras with these.
                        builder.addAction(buttonId, title,
                                PendingIntent.getActivity(context.getApplicationContext(), id * 10 + DEFAULT_INTENT_REQUEST_CODE + 2 + i,
                                        buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    } else {
                        // Without an id the button broadcasts CLOSE_ACTION to
                        // NotificationCloseReceiver, the same target as the delete intent.
                        Intent buttonIntent = new Intent(context.getApplicationContext(), NotificationCloseReceiver.class);
                        buttonIntent.setAction(CLOSE_ACTION);
                        buttonIntent.putExtra(INTENT_NOTIFICATION, notificationButtonBundle);
                        buttonIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with this request
                        // code before creating a new one.
                        builder.addAction(buttonId, title,
                                PendingIntent.getBroadcast(context.getApplicationContext(), id * 10 + DEFAULT_INTENT_REQUEST_CODE + 2 + i, buttonIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT));
                    }
                }
            }

            if (data.containsKey(JSON_KEY_TITLE)) {
                builder.setContentTitle(data.getString(JSON_KEY_TITLE));
            }

            if (data.containsKey(JSON_KEY_BODY)) {
                builder.setContentText(data.getString(JSON_KEY_BODY));
            }
            builder.setSmallIcon(bundle.getInt("com.obvovel.gcs.notification_icon"));
            // On Android 8 and later the channel named by channelId decides importance and sound,
            // so these three calls matter only on older versions.
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setContentIntent(
                    PendingIntent.getActivity(context.getApplicationContext(), id * 10 + DEFAULT_INTENT_REQUEST_CODE, launchIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));

            builder.setOngoing(false);

            // The delete intent fires when the user swipes the notification away or clears all,
            // sending the same id and message to NotificationCloseReceiver.
            Intent intent = new Intent(context.getApplicationContext(), NotificationCloseReceiver.class);
            Bundle deleteIntentBundle = new Bundle();
            deleteIntentBundle.putInt(INTENT_NOTIFICATION_ID, id);
            deleteIntentBundle.putString(INTENT_NOTIFICATION_MESSAGE, data.getString(JSON_KEY_MESSAGE));
            intent.setAction(CLOSE_ACTION);
            intent.putExtra(INTENT_NOTIFICATION, deleteIntentBundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setDeleteIntent(PendingIntent.getBroadcast(context.getApplicationContext(),
                    id * 10 + DEFAULT_INTENT_REQUEST_CODE + 1, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(id, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Suffixes accepted for a picture url; any other url skips the download.
     */
    private static final String[] AVAILABLE_ATTACHMENT_EXTENSIONS = {
            "jpg", "png", "gif", "jpeg"
    };

    /**
     * Checks if the attachment has a supported image extension.
     */
    private static boolean checkAttachmentExtension(@NonNull String filename) {
        // The test is case-insensitive and on the suffix only, with no dot required: "a/photo.JPG"
        // passes, while "a/photo.png?size=2" fails because the query string follows.
        for (String s : AVAILABLE_ATTACHMENT_EXTENSIONS) {
            if (filename.toLowerCase().endsWith(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates unique identifier from the current timestamp.
     */
    private static int createIdentifier() {
        // Day of month, hour, minute and second as digits, so the 31st at 23:59:59 gives 31235959;
        // the largest value times 10 plus the button offsets still fits in an int. Two messages in
        // the same second get the same id, and the later notify replaces the earlier notification.
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(new Date()));
    }

    /**
     * Downloads image to show it in notification.
     */
    @Nullable
    private static Bitmap getBitmapFromUrl(@NonNull String urlString) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // Five-second limits on connecting and on each read bound how long this call can
            // block.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null when the data is not a decodable image, which the caller
            // treats as no picture.
            bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            // Any failure leaves bitmap null, so callers must check for null.
            e.printStackTrace();
        } finally {
            // Closes the stream and the connection.
            if (connection != null) connection.disconnect();
        }
        return bitmap;
    }
}
