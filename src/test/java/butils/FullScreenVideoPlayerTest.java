/*
 * Drives the full-screen video player under Robolectric. BUtilsAndroid.systemVideoPlay takes the
 * subtitles queued by systemVideoAddSubtitle and starts FullScreenVideoPlayer with an intent. Each
 * test builds that activity from the captured intent and advances the main looper to move playback
 * time. It then checks the subtitle text, the skip label and the single systemVideoEnd report in
 * calls. Subtitles must be added before play is called, because play is what carries them.
 */
package butils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.butils.butils.R;

import org.cocos2dx.cpp.GameTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

public class FullScreenVideoPlayerTest extends GameTest {
    /**
     * Plays a video with the skip label "Skip" at skip position 0.9, 0.1 and returns the intent
     * the game activity started. The tests hand that intent to Robolectric.buildActivity.
     */
    private Intent play(String videoName) {
        BUtilsAndroid.systemVideoPlay(videoName, "Skip", 0.9f, 0.1f);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void videoPlaysWithSkipLabelAndTimedSubtitles() {
        BUtilsAndroid.systemVideoAddSubtitle("Hello", 1.0f, 2.0f);
        BUtilsAndroid.systemVideoAddSubtitle("World", 3.0f, 4.0f);
        Intent intent = play("videos/nc_sound.mp4");
        assertEquals(FullScreenVideoPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals("videos/nc_sound.mp4", intent.getStringExtra("videoName"));
        // The skip position arrives as double extras, so the widened 0.9f is compared with a 1e-6
        // tolerance rather than exactly.
        assertEquals(0.9f, intent.getDoubleExtra("skipX", 0), 1e-6);
        assertEquals(0.1f, intent.getDoubleExtra("skipY", 0), 1e-6);

        ActivityController<FullScreenVideoPlayer> player = Robolectric.buildActivity(FullScreenVideoPlayer.class, intent).setup();
        BlamVideoView videoView = player.get().findViewById(R.id.videoView);
        // The asset path videos/nc_sound.mp4 plays from the raw resource nc_sound, addressed
        // through the application package's resource URI.
        assertEquals("android.resource://com.obvovel.time/raw/" + R.raw.nc_sound, shadowOf(videoView).getVideoURIString());
        TextView skip = player.get().findViewById(R.id.skipText);
        assertEquals("Skip", skip.getText().toString());

        TextView subtitles = player.get().findViewById(R.id.subtitlesText);
        // Each idleFor moves the looper clock by one second. At 1 s the first subtitle (1 to 2 s)
        // shows. At 2 s it has ended and the text clears. At 3 s the second subtitle (3 to 4 s)
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Hello", subtitles.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("", subtitles.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("World", subtitles.getText().toString());

        // Skipping and then completing still records systemVideoEnd only once, and the player
        // finishes.
        skip.performClick();
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(player.get().isFinishing());
        assertEquals(Collections.singletonList("systemVideoEnd()"), calls);

        // A second play with no subtitles added sends no subtitles extra, so the first play used
        // up the queued ones.
        assertNull(play("videos/intro.mp4").getExtras().get("subtitles"));
    }

    @Test
    public void aPausedVideoResumesItsSubtitlesFromWhereItStoppedAndTheNextVideoStartsAtTheBeginning() {
        BUtilsAndroid.systemVideoAddSubtitle("Hello", 1.0f, 2.0f);
        BUtilsAndroid.systemVideoAddSubtitle("World", 2.0f, 4.0f);
        ActivityController<FullScreenVideoPlayer> player = Robolectric.buildActivity(FullScreenVideoPlayer.class, play("intro")).setup();
        BlamVideoView videoView = player.get().findViewById(R.id.videoView);
        TextView subtitles = player.get().findViewById(R.id.subtitlesText);
        // After 1.5 s of looper time and a seek to 1500 ms, playback is inside Hello's 1 to 2 s
        // window.
        videoView.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        videoView.seekTo(1500);
        assertEquals("Hello", subtitles.getText().toString());

        // Pausing and resuming keeps the position at 1500 ms. 500 ms later playback reaches 2 s,
        // where World (2 to 4 s) begins. After 2 s more it passes 4 s and the text clears.
        player.pause().resume();
        assertEquals(1500, videoView.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("World", subtitles.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("", subtitles.getText().toString());

        // Skipping ends this video. A fresh player for the next video starts at position 0, not at
        // the 1500 ms kept for the paused one.
        player.get().findViewById(R.id.skipText).performClick();
        ActivityController<FullScreenVideoPlayer> next = Robolectric.buildActivity(FullScreenVideoPlayer.class, play("intro")).setup();
        assertEquals(0, ((BlamVideoView) next.get().findViewById(R.id.videoView)).getCurrentPosition());
    }

    @Test
    public void errorOrCompletionEndsTheVideoOnce() {
        ActivityController<FullScreenVideoPlayer> player = Robolectric.buildActivity(FullScreenVideoPlayer.class, play("intro")).setup();
        BlamVideoView videoView = player.get().findViewById(R.id.videoView);
        // An error followed by a completion must still report the end only once.
        shadowOf(videoView).getOnErrorListener().onError(null, 1, 0);
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList("systemVideoEnd()"), calls);
    }

    @Test
    public void anEmptyVideoNameFinishesAtOnce() {
        // Only create() runs here. With an empty name the player finishes during onCreate and
        // reports the end without playing anything.
        ActivityController<FullScreenVideoPlayer> player = Robolectric.buildActivity(FullScreenVideoPlayer.class, play("")).create();
        assertTrue(player.get().isFinishing());
        assertEquals(Arrays.asList("systemVideoEnd()"), calls);
    }
}
