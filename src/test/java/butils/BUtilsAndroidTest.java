/*
 * Robolectric tests of BUtilsAndroid on top of GameTest, which supplies the activity and a calls
 * list of callbacks recorded as text. They cover the background music channels, streamed and
 * looping sounds, device information, the phone or tablet boundary, the clipboard, e-mail, folder
 * listing and alert dialogs. Results are read through shadows, through reflection on private
 * fields and through the recorded callbacks.
 */
package butils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.cocos2dx.cpp.GameTest;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class BUtilsAndroidTest extends GameTest {
    /**
     * Reads a private MediaPlayer field of the BMediaPlayer singleton by name, such as
     * mFirstPlayer for channel 0.
     */
    private static MediaPlayer channel(String field) {
        return ReflectionHelpers.getField(BMediaPlayer.getInstance(), field);
    }

    @Test
    public void musicChannelsPlayFromTheWritableFolderOrTheAssets() throws Exception {
        // Gives every data source empty media info, so the shadow player accepts both the written
        // file and the asset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        File music = new File(activity.getFilesDir(), "music/theme.ogg");
        music.getParentFile().mkdirs();
        Files.write(music.toPath(), new byte[] {1});

        // The asserted data source shows that the part of the path after res/ is looked up first
        // under the files folder, which here holds music/theme.ogg.
        BUtilsAndroid.playBackgroundMusic("x/res/music/theme.ogg", 50, true, 0);
        MediaPlayer first = channel("mFirstPlayer");
        assertEquals(DataSource.toDataSource(music.getAbsolutePath()), shadowOf(first).getDataSource());
        assertTrue(first.isLooping());
        // A volume of 50 becomes 0.5 on both sides, and 20 later becomes 0.2.
        assertEquals(0.5f, shadowOf(first).getLeftVolume(), 0);
        assertEquals(0.5f, shadowOf(first).getRightVolume(), 0);
        assertTrue(BUtilsAndroid.isBackgroundMusicPlaying(0));

        BUtilsAndroid.setPausedBackgroundMusic(true, 0);
        assertFalse(BUtilsAndroid.isBackgroundMusicPlaying(0));
        BUtilsAndroid.setPausedBackgroundMusic(false, 0);
        assertTrue(BUtilsAndroid.isBackgroundMusicPlaying(0));
        BUtilsAndroid.setBackgroundMusicVolume(20, 0);
        assertEquals(0.2f, shadowOf(first).getLeftVolume(), 0);

        music.delete();
        // With the file deleted, channel 1 gets a different data source, which is the asset copy.
        BUtilsAndroid.playBackgroundMusic("x/res/music/theme.ogg", 50, false, 1);
        MediaPlayer second = channel("mSecondPlayer");
        assertNotEquals(DataSource.toDataSource(music.getAbsolutePath()), shadowOf(second).getDataSource());
        assertTrue(BUtilsAndroid.isBackgroundMusicPlaying(1));

        BUtilsAndroid.stopBackgroundMusic(0);
        assertFalse(BUtilsAndroid.isBackgroundMusicPlaying(0));
        assertTrue(BUtilsAndroid.isBackgroundMusicPlaying(1));
        BUtilsAndroid.playBackgroundMusic("x/res/music/theme.ogg", 50, false, 3);
        // Channel 3 does not report playing after this call.
        assertFalse(BUtilsAndroid.isBackgroundMusicPlaying(3));
        // An empty path on channel 1 leaves it not playing.
        BUtilsAndroid.playBackgroundMusic("", 50, false, 1);
        assertFalse(BUtilsAndroid.isBackgroundMusicPlaying(1));
    }

    @Test
    public void streamedSoundIsWrittenInBufferSizedChunksThenReleased() throws Exception {
        List<Integer> chunks = Collections.synchronizedList(new ArrayList<>());
        List<AudioTrack> tracks = Collections.synchronizedList(new ArrayList<>());
        // With a minimum buffer of 4096 bytes, the 10000 bytes are expected as chunks of 4096,
        // 4096 and the remaining 1808.
        ShadowAudioTrack.setMinBufferSize(4096);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            chunks.add(data.length);
            tracks.add(track);
        });
        BSound sound = BUtilsAndroid.androidCreateSound(44100, 2, 16, 10000, false);
        sound.play();
        sound.writeSamples(new byte[10000], 10000);
        // The private writer thread is joined, waiting at most 10 seconds, so every chunk has been
        // written before the checks.
        Thread writer = ReflectionHelpers.getField(sound, "mThread");
        writer.join(10000);
        assertFalse(sound.isPlaying());
        assertEquals(Arrays.asList(4096, 4096, 1808), chunks);
        // After streaming ends, the track has been released, which the uninitialized state shows.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());

        BSound loop = BUtilsAndroid.androidCreateSound(44100, 2, 16, 8000, true);
        loop.writeSamples(new byte[8000], 8000);
        AudioTrack track = tracks.get(tracks.size() - 1);
        // A looped sound loads its whole clip into a static track instead of streaming.
        assertEquals(AudioTrack.MODE_STATIC, ReflectionHelpers.<Integer>getField(track, "mDataLoadMode").intValue());
        loop.play();
        assertTrue(loop.isPlaying());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        loop.setVolume(0.3f, 0.6f);
        assertEquals(0.3f, ReflectionHelpers.<Float>getField(track, "mLeftVolume"), 0);
        assertEquals(0.6f, ReflectionHelpers.<Float>getField(track, "mRightVolume"), 0);
        loop.pause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        loop.stop();
        assertFalse(loop.isPlaying());
        loop.release();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    /** Records the loop points that a track is given, as "start-end x count". */
    @Implements(AudioTrack.class)
    public static class ShadowLoopingAudioTrack extends ShadowAudioTrack {
        /**
         * Static, so it keeps entries across tests; the looping test clears it first.
         */
        static final List<String> loops = new ArrayList<>();

        @Implementation
        protected int setLoopPoints(int startInFrames, int endInFrames, int loopCount) {
            loops.add(startInFrames + "-" + endInFrames + " x" + loopCount);
            return AudioTrack.SUCCESS;
        }
    }

    @Test
    @Config(shadows = ShadowLoopingAudioTrack.class)
    public void loopingSoundLoopsTheWholeClipResumesAfterPauseAndStops() {
        // Clears loop points left over from earlier runs.
        ShadowLoopingAudioTrack.loops.clear();
        List<AudioTrack> tracks = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        BSound mono = BUtilsAndroid.androidCreateSound(22050, 1, 16, 8000, true);
        mono.writeSamples(new byte[8000], 8000);
        AudioTrack track = tracks.get(tracks.size() - 1);
        mono.play();
        // 8000 bytes of 16-bit mono are 8000 / 2 = 4000 frames, so the loop spans frames 0 to
        // 4000, with a count of -1 meaning endless.
        assertEquals("0-4000 x-1", ShadowLoopingAudioTrack.loops.get(0));

        mono.pause();
        // Playing after a pause resumes the same track.
        mono.play();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        mono.setIsLooped(false);
        // Turning looping off sets the same range again with a count of 0, and the sound keeps
        // playing.
        assertEquals("0-4000 x0", ShadowLoopingAudioTrack.loops.get(ShadowLoopingAudioTrack.loops.size() - 1));
        assertTrue(mono.isPlaying());
        mono.stop();
        assertFalse(mono.isPlaying());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        mono.release();
    }

    @Test
    public void deviceInfo() {
        assertEquals(Build.MODEL, BUtilsAndroid.getDeviceName());
        assertEquals(Build.BRAND, BUtilsAndroid.getDeviceBrand());
        assertEquals(Build.VERSION.RELEASE, BUtilsAndroid.getDeviceOSNameVersion());
        assertEquals(Build.VERSION.SDK, BUtilsAndroid.getDeviceOSVersion());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", BUtilsAndroid.getDeviceID());

        // The data directory gets 100 blocks, with 10 free and 10 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        // One byte under the 10 available blocks passes, while exactly their size does not.
        assertTrue(BUtilsAndroid.systemIsEnoughSpace(10 * ShadowStatFs.BLOCK_SIZE - 1));
        assertFalse(BUtilsAndroid.systemIsEnoughSpace(10 * ShadowStatFs.BLOCK_SIZE));
    }

    @Test
    @Config(qualifiers = "w399dp-h960dp-mdpi")
    public void aDiagonalJustBelow6Point5InchesIsAPhone() {
        // 399 by 960 px at 160 dpi is 2.49375 by 6 inches, a diagonal of about 6.498, just under
        // 6.5.
        assertTrue(BUtilsAndroid.androidIsPhoneDevice());
    }

    /** 400 x 960 px at 160 dpi is 2.5 x 6 inches, a diagonal of exactly 6.5. */
    @Test
    @Config(qualifiers = "w400dp-h960dp-mdpi")
    public void aDiagonalOf6Point5InchesIsATablet() {
        assertFalse(BUtilsAndroid.androidIsPhoneDevice());
    }

    @Test
    public void copyToClipboard() {
        BUtilsAndroid.copyToClipboard("text");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is checked.
        assertEquals("text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sendEMailOffersTheMessageInAChooser() {
        BUtilsAndroid.systemSendEMail("a@b.c", "Hi", "Body");
        // The mail is wrapped in a chooser, and the send intent travels in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"a@b.c"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void enumFolderListsFilesAndSubFolders() throws Exception {
        File folder = new File(activity.getFilesDir(), "list");
        new File(folder, "sub").mkdirs();
        Files.write(new File(folder, "a.txt").toPath(), new byte[] {1});
        // A folder path lists full paths, with sub-folders marked by a trailing slash, in any
        // order, so the result is compared as a set.
        assertEquals(new HashSet<>(Arrays.asList(folder + "/a.txt", folder + "/sub/")),
                new HashSet<>(Arrays.asList(BUtilsAndroid.androidEnumFolder(folder + "/").split("\n"))));
        // Robolectric lists nested assets flat, so the assets hold no sub-folder here.
        assertEquals("a.txt\n", BUtilsAndroid.androidEnumFolder("assets/docs/"));
        // A missing path and a path to a file both list as the empty string.
        assertEquals("", BUtilsAndroid.androidEnumFolder(folder + "/missing"));
        assertEquals("", BUtilsAndroid.androidEnumFolder(folder + "/a.txt"));
        // Paths starting with assets/ list names relative to that folder, each ending with a
        // newline.
        assertTrue(BUtilsAndroid.androidEnumFolder("assets/").contains("readme.txt\n"));
    }

    @Test
    public void alertWindowReportsTheClickedButton() {
        BUtilsAndroid.showSystemAlertWindow("T", "M", "Yes", "No", null, 42);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog cannot be dismissed without a button, and with a null third title the neutral
        // button is hidden.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets any work queued on the main looper run before the recorded callbacks are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button reports 1 with the id 42 passed in.
        assertEquals(Arrays.asList("alertWindowCallback(42, 1)"), calls);

        BUtilsAndroid.showSystemAlertWindow("T", "M", "Yes", "No", "Later", 42);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button reports 2; it is the second call recorded in this test.
        assertEquals("alertWindowCallback(42, 2)", calls.get(1));
    }
}
