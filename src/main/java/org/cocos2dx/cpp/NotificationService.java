/*
 * Receives Firebase Cloud Messaging pushes and turns each into a system notification that opens
 * AppActivity. onMessageReceived reads title and body from the notification payload, lets a
 * non-empty data payload override them and supply a url, and builds the notification on the
 * "tt_channel" channel with a bundled sound. When a url is present, it blocks for up to five
 * seconds while fetchImageForMessage downloads a picture for the big-picture style. onNewToken
 * only logs the refreshed registration token.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obvovel.time.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NotificationService extends FirebaseMessagingService
{
    final String TAG = "NotificationService";

    @Override
    public void onMessageReceived( RemoteMessage remoteMessage )
    {
        super.onMessageReceived( remoteMessage );
        Log.d( TAG, "NotificationService onMessageReceived" );

        String message_title = "";
        String message_body = "";
        String message_url = "";

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if( notification != null )
        {
            message_title = notification.getTitle();
            message_body = notification.getBody();
        }

        // A non-empty data map replaces title and body outright, so a missing key gives null even
        // when the notification payload had text. Without a data map, message_url stays "".
        if( remoteMessage.getData().size() > 0 )
        {
            final Map< String, String > remoteMessageData = remoteMessage.getData();
            Log.d( TAG, "Message data payload: " + remoteMessage.getData() );

            message_title = remoteMessageData.get( "title" );
            message_body = remoteMessageData.get( "body" );
            message_url = remoteMessageData.get( "url" );
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent( this, AppActivity.class );
        // Together these flags bring an existing AppActivity to the front and deliver the intent
        // to it, instead of stacking a new copy.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.nc_sound );

        // Channels exist only from API 26. The null check creates the channel once, so its
        // user-visible name is the title of whichever message first arrived, and later titles
        // never rename it.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O )
        {
            NotificationChannel existingMessageChannel = notificationManager.getNotificationChannel( "tt_channel" );
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage( AudioAttributes.USAGE_NOTIFICATION )
                    .build();

            if( existingMessageChannel == null )
            {
                NotificationChannel channel = new NotificationChannel( "tt_channel", message_title, NotificationManager.IMPORTANCE_HIGH );
                channel.setSound( soundUri, audioAttributes );
                notificationManager.createNotificationChannel( channel );
            }
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( this, "tt_channel" );
        PendingIntent pi = PendingIntent.getActivity( this, 0, intent, 0 );

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        mBuilder
                .setContentTitle( message_title )
                .setSmallIcon( R.drawable.ic_notification_art )
                .setLargeIcon( bmp )
                .setContentText( message_body)
                .setDefaults( NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE )
                .setAutoCancel( true )
                .setContentIntent( pi )
                .setSound( soundUri );

        // Devices before API 26 have no channel, so the builder's priority stands in for the
        // channel's high importance.
        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O )
            mBuilder.setPriority( Notification.PRIORITY_HIGH );

        // A missing "url" key skips the fetch. The "" left by a notification-only message still
        // goes in, fails URL parsing there, and yields null, so the notification is posted without
        // a picture.
        if( message_url != null )
        {
            final Bitmap notificationBigPictureImage = fetchImageForMessage( message_url );
            if( notificationBigPictureImage != null )
                mBuilder.setStyle( new NotificationCompat.BigPictureStyle().bigPicture( notificationBigPictureImage ) );
        }

        // The fixed id 0 makes each new message replace the previous notification rather than add
        // another.
        notificationManager.notify( 0, mBuilder.build() );
    }

    @Override
    public void onNewToken( String token )
    {

        Log.d( TAG, "Refreshed token: " + token );
    }

    /**
     * Runs the download on an AsyncTask and waits for it on the calling thread. It returns null
     * for a malformed URL, an I/O failure, a body BitmapFactory cannot decode, or a wait longer
     * than five seconds.
     */
    private @Nullable Bitmap fetchImageForMessage( @NonNull final String message_url )
    {
        URL bambuserImageUrl;
        try
        {
            bambuserImageUrl = new URL( message_url );
        }
        catch( MalformedURLException malformedURLException )
        {
            Log.e( TAG, "Malformed image URL in Push Payload: " + malformedURLException.getLocalizedMessage() );
            return null;
        }

        AsyncTask<URL, Void, Bitmap> getMessageImageAsyncTask = new AsyncTask<URL, Void, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground( URL... url )
            {
                HttpURLConnection connection = null;
                try
                {
                    connection = (HttpURLConnection) url[ 0 ].openConnection();
                    // Timeouts as long as the caller's wait, so a silent server ends this task and
                    // later fetches do not queue behind it.
                    connection.setConnectTimeout( 5000 );
                    connection.setReadTimeout( 5000 );
                    connection.setRequestMethod( "GET" );
                    connection.setDoInput( true );
                    connection.connect();
                    // The status is only logged. For an error status, getInputStream throws, and
                    // control lands in the IOException catch.
                    Log.e( TAG, "Response Code:" + connection.getResponseCode() );
                    Log.e( TAG, "Response Msg:" + connection.getResponseMessage() );

                    return BitmapFactory.decodeStream( connection.getInputStream() );
                }
                catch( IOException ioException )
                {
                    Log.e( TAG, "IO Error loading Message image:" + ioException.getLocalizedMessage() );
                    return null;
                }
                finally
                {
                    // The return expression is evaluated first, so the stream is fully decoded
                    // before the connection is closed here.
                    if( connection != null )
                        connection.disconnect();
                }
            }
        };
        // doInBackground runs on a worker thread while this thread moves straight on to the timed
        // get.
        getMessageImageAsyncTask.execute( bambuserImageUrl );

        try
        {
            // On timeout the task is not cancelled. It keeps running until its own connection
            // timeouts end it, and its result is discarded.
            return getMessageImageAsyncTask.get( 5, TimeUnit.SECONDS );
        } catch( Exception exception )
        {
            Log.e( TAG, "Failed to wait for Message Image in RichPushNotificationExtender: " + exception.getMessage() );
            return null;
        }
    }


}
