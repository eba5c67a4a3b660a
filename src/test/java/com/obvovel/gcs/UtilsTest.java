/*
 * Exercises Utils, the game's device and network helper, under Robolectric against local HTTP
 * servers. Synchronous helpers are asserted directly. Hashes, downloads, post requests and
 * connection checks complete asynchronously, so the tests block in waitFor until the expected
 * callback appears in calls. Meanwhile the server handlers record what each request carried. Push
 * actions, delayed runnables and connectivity broadcasts go through the main looper and are driven
 * by idling it.
 */
package com.obvovel.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UtilsTest extends GameTest {
    /**
     * Builds the intent a push-notification action delivers. The intent action names what the user
     * chose, and a notification bundle carries the message and a notification id.
     */
    private static Intent push(String action, String message, int id) {
        Bundle notification = new Bundle();
        notification.putString("message", message);
        notification.putInt("id", id);
        return new Intent(action).putExtra("notification", notification);
    }

    @Test
    public void pushNotificationActionsReachTheGameOnce() {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(7, new Notification());
        // Delivering the first action cancels the shown notification 7. Of the three delivered
        // actions, only the first two reach the game; the message "a:b" is not reported.
        controller.newIntent(push("open", "m1", 7));
        controller.newIntent(push("buy", "m2", -1));
        controller.newIntent(push("open", "a:b", -1));
        assertNull(shadowOf(notificationManager).getNotification(7));

        // Checking twice still reports each action once, so a check uses up the queued actions.
        Utils.CheckPushNotificationActions();
        Utils.CheckPushNotificationActions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("OnPushNotificationAction(m1, open)", "OnPushNotificationAction(m2, buy)"), calls);
    }

    @Test
    public void cacheKeepsValues() {
        Utils.SaveCache("k", "v");
        assertEquals("v", Utils.LoadCache("k"));
        // A key that was never saved loads as an empty string, not null.
        assertEquals("", Utils.LoadCache("missing"));
    }

    @Test
    public void appAndDeviceInfoComeFromTheManifestAndDevice() {
        assertEquals("1.0", Utils.GetVersion());
        assertEquals(1, Utils.GetBuild());
        assertEquals(Build.MODEL, Utils.GetDeviceModel());
        assertEquals(Build.VERSION.RELEASE, Utils.GetDeviceOSVersion());
        assertEquals(Locale.getDefault().getLanguage(), Utils.GetDeviceLanguage());
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), Utils.GetDeviceIdentifier());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath() + "/", Utils.GetPathToRootFolder());
        // Exact equality relies on the clock not moving between the two reads, as under
        // Robolectric's controlled clock.
        assertEquals(SystemClock.elapsedRealtime(), Utils.GetUpTime());

        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setNetworkCountryIso("de");
        // The region is the network country, upper-cased. An empty network country falls back to
        // the default locale's country.
        assertEquals("DE", Utils.GetDeviceRegion());
        shadowOf(telephonyManager).setNetworkCountryIso("");
        assertEquals(Locale.getDefault().getCountry().toUpperCase(), Utils.GetDeviceRegion());

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 200);
        // The stats register 1000 blocks with 300 free and 200 available. The expected 200 blocks
        // shows that free space counts available blocks, not free ones.
        assertEquals(200L * ShadowStatFs.BLOCK_SIZE, Utils.GetFreeSpaceOnDevice());

        assertTrue(Utils.IsConnectedToInternet());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the helper reports offline.
        assertFalse(Utils.IsConnectedToInternet());
    }

    @Test
    public void hashesOfFilesAndData() throws Exception {
        // Paths given to the hash helpers are relative to GetPathToRootFolder, which ends in a
        // slash.
        File file = new File(Utils.GetPathToRootFolder() + "a/b.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Utils.GetFileHash("a/b.txt"));
        // A missing file hashes to an empty string instead of throwing.
        assertEquals("", Utils.GetFileHash("a/missing.txt"));

        // The async variant returns an index at once. It later reports OnCalculatedHash with that
        // index and the same digest the sync call gave.
        int index = Utils.GetFileHashAsync("a/b.txt");
        waitFor(() -> calls.contains("OnCalculatedHash(" + index + ", 5d41402abc4b2a76b9719d911017c592)"));

        // GetDataHash hashes a string and yields a 40-hex-digit digest, unlike the 32-digit file
        // hash.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.GetDataHash("abc"));
    }

    private static byte[] content(int size) {
        byte[] bytes = new byte[size];
        // A varying byte pattern, so any shifted, dropped or duplicated range fails the
        // byte-for-byte comparison.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31);
        return bytes;
    }

    @Test
    public void downloadWritesTheServedFile() throws Exception {
        byte[] bytes = content(3000);
        String url = serve(exchange -> respond(exchange, 200, bytes));
        // The last argument is the expected length. 3000 bytes served in one piece end with a
        // progress report of 3000 of 3000.
        int id = Utils.DownloadFile(42, url + "/f", "dl/f.bin", bytes.length);
        waitFor(() -> calls.contains("OnFinish(42, " + id + ")"));
        assertTrue(calls.contains("OnRegisterProgress(42, " + id + ", 3000, 3000)"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(Utils.GetPathToRootFolder() + "dl/f.bin").toPath()));
    }

    @Test
    public void downloadResumesFromALeftoverTmpFile() throws Exception {
        byte[] bytes = content(3000);
        List<String> ranges = new ArrayList<>();
        // The /r path answers 206 with bytes 1000 onward, as a server honoring the range would.
        // Any other path ignores the range and sends the whole file with 200.
        String url = serve(exchange -> {
            ranges.add(exchange.getRequestHeaders().getFirst("Range"));
            if (exchange.getRequestURI().getPath().equals("/r")) respond(exchange, 206, Arrays.copyOfRange(bytes, 1000, bytes.length));
            else respond(exchange, 200, bytes);
        });
        // A leftover partial file beside the target, named with a .tmp suffix, holds the first
        // 1000 bytes.
        File tmp = new File(Utils.GetPathToRootFolder() + "dl/r.bin.tmp");
        tmp.getParentFile().mkdirs();
        Files.write(tmp.toPath(), Arrays.copyOf(bytes, 1000));
        int id = Utils.DownloadFile(1, url + "/r", "dl/r.bin", bytes.length);
        waitFor(() -> calls.contains("OnFinish(1, " + id + ")"));
        // The download asks only for what is missing: the range starts at the tmp file's length of
        // 1000.
        assertEquals(Arrays.asList("bytes=1000-"), ranges);
        assertArrayEquals(bytes, Files.readAllBytes(new File(Utils.GetPathToRootFolder() + "dl/r.bin").toPath()));

        // A server that ignores the range sends the whole file, which replaces the partial one.
        Files.write(tmp.toPath(), Arrays.copyOf(bytes, 1000));
        // This answer is a full 200, so the 1000 partial bytes must be dropped, not kept in front.
        // Otherwise the file would be 4000 bytes long.
        int whole = Utils.DownloadFile(1, url + "/whole", "dl/r.bin", bytes.length);
        waitFor(() -> calls.contains("OnFinish(1, " + whole + ")"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(Utils.GetPathToRootFolder() + "dl/r.bin").toPath()));
    }

    private static String closedPortUrl() throws IOException {
        // Binding port 0 takes a free port. Closing the socket when the try ends leaves an address
        // where connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/x";
        }
    }

    @Test
    public void downloadFailuresCarryTheirCodes() throws Exception {
        // A 404 must fail with code 5, a 504 with code 2 and a refused connection with code 3.
        String url = serve(exchange -> respond(exchange, exchange.getRequestURI().getPath().equals("/404") ? 404 : 504, new byte[0]));
        int missing = Utils.DownloadFile(1, url + "/404", "dl/x", 0);
        waitFor(() -> calls.contains("OnFail(1, " + missing + ", 5)"));
        int timeout = Utils.DownloadFile(1, url + "/504", "dl/x", 0);
        waitFor(() -> calls.contains("OnFail(1, " + timeout + ", 2)"));
        int refused = Utils.DownloadFile(1, closedPortUrl(), "dl/x", 0);
        waitFor(() -> calls.contains("OnFail(1, " + refused + ", 3)"));
    }

    @Test
    public void postRequestChecksTheResponseHash() throws Exception {
        List<String> seen = new ArrayList<>();
        String url = serve(exchange -> {
            // Each request is logged as its body plus its Content-Hash header, so the test can
            // check that both reached the server.
            seen.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " " + exchange.getRequestHeaders().getFirst("Content-Hash"));
            switch (exchange.getRequestURI().getPath()) {
                case "/ok": respond(exchange, 200, "{\"r\":1}".getBytes(), "Content-Hash", "h2"); break;
                case "/nohash": respond(exchange, 200, "{}".getBytes()); break;
                default: respond(exchange, 504, new byte[0]);
            }
        });
        // Success reports the response body with the server's Content-Hash header. A 200 without
        // that header fails with "Response hash not found". A 504 is reported as "Gateway
        // timeout", and a refused connection as "Cannot connect" with code 9.
        Utils.PostRequest(5, url + "/ok", "{\"q\":1}", "h1");
        waitFor(() -> calls.contains("OnRequestSuccess(5, {\"r\":1}, h2)"));
        assertEquals(Arrays.asList("{\"q\":1} h1"), seen);
        Utils.PostRequest(6, url + "/nohash", "{}", "h");
        waitFor(() -> calls.contains("OnRequestFail(6, Response hash not found, 0)"));
        Utils.PostRequest(7, url + "/504", "{}", "h");
        waitFor(() -> calls.contains("OnRequestFail(7, Gateway timeout, 0)"));
        Utils.PostRequest(8, closedPortUrl(), "{}", "h");
        waitFor(() -> calls.contains("OnRequestFail(8, Cannot connect, 9)"));
    }

    @Test
    public void ofTwoOverlappingPostRequestsTheNewerReports() throws Exception {
        List<String> seen = new ArrayList<>();
        String url = serve(exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            seen.add(new String(body, StandardCharsets.UTF_8));
            // The one-second delay keeps the first request open while the second is sent 200 ms
            // later, so the two overlap.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            respond(exchange, 200, body, "Content-Hash", "h");
        });
        Utils.PostRequest(1, url, "a", "h");
        Thread.sleep(200);
        Utils.PostRequest(2, url, "b", "h");
        waitFor(() -> calls.contains("OnRequestSuccess(2, b, h)"));
        // Only request 2 reports. Request 1 produces no callback at all, neither success nor
        // failure.
        assertEquals(Arrays.asList("OnRequestSuccess(2, b, h)"), calls);
        // The older request, cut off by the newer, neither retries nor cuts off the newer in turn.
        assertEquals(Arrays.asList("a", "b"), seen);
    }

    @Test
    public void internetCheckTriesEachUrl() throws Exception {
        String url = serve(exchange -> respond(exchange, exchange.getRequestURI().getPath().equals("/up") ? 200 : 500, new byte[0]));
        // The count passed matches the array length in both calls. The check is true once any URL
        // answers 200, and the lone /down, answering 500, gives false.
        Utils.CheckInternetConnection(new String[] {url + "/down", url + "/up"}, 2);
        waitFor(() -> calls.contains("OnInternetConnectionCheck(true)"));
        Utils.CheckInternetConnection(new String[] {url + "/down"}, 1);
        waitFor(() -> calls.contains("OnInternetConnectionCheck(false)"));
    }

    @Test
    public void lostNetworkReachesTheGameAndMarksFailures() throws Exception {
        String url = serve(exchange -> respond(exchange, 404, new byte[0]));
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            // With no active network, the connectivity broadcast makes the receiver report
            // OnInternetDisconnected. While disconnected, a download fails with code 1 instead of
            // the 404 code 5.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(calls.contains("OnInternetDisconnected()"));
            int id = Utils.DownloadFile(1, url + "/x", "dl/x", 0);
            waitFor(() -> calls.contains("OnFail(1, " + id + ", 1)"));
        } finally {
            // The connected flag is static and would fail downloads in later tests, so it is
            // restored even when an assertion fails.
            Utils.NetworkChangeReceiver.connected = true;
        }
    }

    @Test
    public void delayedRunnableRunsOnceAfterItsDelay() {
        Utils.PostRunnable(500);
        // At 499 ms the 500 ms delay has not yet passed. The further 1000 ms runs it exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(calls.contains("OnRunnable()"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, calls.stream().filter("OnRunnable()"::equals).count());

        Utils.PostRunnable(500);
        // Removing the runnable before the delay ends cancels it, so the count stays at 1.
        Utils.RemoveRunnable();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, calls.stream().filter("OnRunnable()"::equals).count());

        // The player leaves before the delay ends: the runnable finds no game to call.
        Utils.PostRunnable(500);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, calls.stream().filter("OnRunnable()"::equals).count());
        // Puts a new, live activity into the controller field in place of the destroyed one.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }
}
