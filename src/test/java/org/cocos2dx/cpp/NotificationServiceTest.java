/*
 * Checks how NotificationService turns an incoming Firebase message into a shown notification,
 * read back from the shadowed NotificationManager. A notification message is shown on tt_channel
 * with its title and body, the app's small icon and auto-cancel, and tapping it opens AppActivity.
 * A data message takes its title, body and picture URL from its data map, and the picture is
 * fetched from a local HTTP server. Each test creates the service through Robolectric first.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;
import com.obvovel.time.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class NotificationServiceTest extends GameTest {
    private NotificationService service;
    private NotificationManager notificationManager;

    @Before
    public void createService() {
        // setupService runs the service's creation lifecycle, so it is ready to receive messages.
        service = Robolectric.setupService(NotificationService.class);
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Map<String, String> data(String title, String body, String url) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        data.put("url", url);
        return data;
    }

    @Test
    public void notificationMessageIsShown() {
        service.onMessageReceived(new RemoteMessage("Sale", "50% off", null));
        // The notification is read back at id 0.
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("tt_channel", notification.getChannelId());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification_art, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(AppActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationChannel channel = notificationManager.getNotificationChannel("tt_channel");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The channel's sound is the raw resource nc_sound, addressed as an android.resource URI
        // under the package name.
        assertEquals("android.resource://com.obvovel.time/" + R.raw.nc_sound, channel.getSound().toString());
    }

    @Test
    public void dataMessageShowsTheServedPictureAndReplacesTheLastOne() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2x3 image makes the decoded size checkable: width 2 and height 3 must survive the
        // download and decode.
        ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = serve(exchange -> respond(exchange, 200, png.toByteArray()));

        service.onMessageReceived(new RemoteMessage(null, null, data("A", "B", url + "/p.png")));
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("A", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", notification.extras.getString(Notification.EXTRA_TEXT));
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(2, picture.getWidth());
        assertEquals(3, picture.getHeight());

        // An unparseable URL still shows the notification, just without a picture, and it reuses
        // id 0, so only one notification remains.
        service.onMessageReceived(new RemoteMessage(null, null, data("C", "D", "not a url")));
        assertEquals(1, shadowOf(notificationManager).size());
        notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("C", notification.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        // The channel name stays "A", the title of the first data message, after the second
        // message titled "C".
        assertEquals("A", notificationManager.getNotificationChannel("tt_channel").getName());
    }
}
