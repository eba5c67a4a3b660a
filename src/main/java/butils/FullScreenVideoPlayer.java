/*
 * Plays one video from the app's raw resources full screen, with an optional skip label and timed
 * subtitles, then reports the end once to native code through BUtilsAndroid.systemVideoEnd.
 * onCreate reads the extras that systemVideoPlay sets and schedules one show and one hide runnable
 * per subtitle. onPause saves the position and stops playback; onResume reloads the video, seeks
 * back and reschedules subtitles relative to that position. Tapping skip, completion and playback
 * errors all end in finish, which sends the callback at most once.
 */
package butils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.butils.butils.R;

import java.util.ArrayList;
import java.util.List;

public class FullScreenVideoPlayer extends Activity implements MediaPlayer.OnCompletionListener,
                                                               View.OnClickListener,
                                                               MediaPlayer.OnPreparedListener,
                                                               MediaPlayer.OnErrorListener
{
    private static final String TAG = "FullScreenVideoPlayer";

    private BlamVideoView mVideoView;
    private TextView mSkip;
    /**
     * Static so playVideo can read the launch extras, such as the volume, after creation.
     */
    private static Bundle mExtras;

    private String mFileName = "";
    private String mSkipText;
    private TextView mSubtitleBox;
    private ArrayList<VideoSubtitle> mSubtitles = null;
    private List<ShowSubtitleTask> mShowSubtitleTasks;
    private List<HideSubtitleTask> mHideSubtitleTasks;

    /**
     * Starts true so the first onResume loads and starts the video.
     */
    private boolean mOnPauseCalled = true;
    /**
     * Set once the end callback has gone out or been suppressed; it also stops pauseVideo from
     * saving a position.
     */
    private boolean mIsCallbackCalled = false;
    private boolean mVideoIsPlaying;

    private static FullScreenVideoPlayer mInstance;
    /**
     * Playback position in milliseconds, kept static so a recreated player can resume from it.
     */
    private static int mStopPosition;
    private static int mVolume = 100;

    /**
     * On versions before Honeycomb, a 600-pixel-high screen gets 28sp skip and subtitle text.
     */
    private boolean isGingerBreadOrLower = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (BUtilsAndroid.getGameContext() == null)
        {
            Log.e("FullScreenVideoPlayer", "Extras is null. Finishing");

            // When the game context is gone, the app's launch activity is started on top and this
            // player closes.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

            finish();
            return;
        }

        mInstance = this;
        // A new launch starts at the beginning; only a recreated player resumes a saved position.
        if (savedInstanceState == null)
            mStopPosition = 0;
        mExtras = getIntent().getExtras();
        if (mExtras != null)
        {
            mFileName = mExtras.getString("videoName");
            mSkipText = mExtras.getString("skipText");
            mSubtitles = mExtras.getParcelableArrayList("subtitles");
        }

        // Without a video name the player closes at once, which also sends the end callback.
        if (mFileName == null || mFileName.equals(""))
        {
            finish();
            return;
        }

        setContentView(R.layout.full_screen_video_layout);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (mSkipText != null && !mSkipText.equals(""))
        {
            // The skip label appears only when skip text is given; tapping it calls onClick, which
            // finishes.
            mSkip = (TextView)findViewById(R.id.skipText);
            mSkip.setText(mSkipText);
            mSkip.setOnClickListener(this);
            if (isGingerBreadOrLower) {
                if (dm.heightPixels == 600){
                    mSkip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                }
            }
        }
        mVideoIsPlaying = true;

        mVideoView = (BlamVideoView) findViewById(R.id.videoView);
        mVideoView.setIsFullVideo(true);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setFocusable(true);
        mVideoView.setFocusableInTouchMode(true);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);

        // add subtitles
        if (mSubtitles != null && !mSubtitles.isEmpty())
        {
            // The show and hide lists share indices with mSubtitles. A subtitle from 1.5 to 4.0
            // seconds is shown after 1500 ms and cleared after 4000 ms.
            mShowSubtitleTasks = new ArrayList<ShowSubtitleTask>();
            mHideSubtitleTasks = new ArrayList<HideSubtitleTask>();

            mSubtitleBox = (TextView)findViewById(R.id.subtitlesText);

            if (isGingerBreadOrLower) {
                if (dm.heightPixels == 600){
                    mSubtitleBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                }
            }

            for (int i = 0; i < mSubtitles.size(); i++)
            {
                mShowSubtitleTasks.add(new ShowSubtitleTask(i));
                mHideSubtitleTasks.add(new HideSubtitleTask());
                mSubtitleBox.postDelayed(mShowSubtitleTasks.get(i), (int)(mSubtitles.get(i).mStartTime * 1000));
                mSubtitleBox.postDelayed(mHideSubtitleTasks.get(i), (int)(mSubtitles.get(i).mEndTime * 1000));
            }
        }
    }

    @SuppressLint("ParserError")
    private void playVideo() {
        try {
            // Reduces the path to a bare resource name: "videos/intro.mp4" becomes "intro", which
            // is then looked up under raw.
            int separatorPos = mFileName.lastIndexOf("/");
            if (separatorPos != -1) {
                mFileName = mFileName.substring(separatorPos + 1, mFileName.length());
            }

            int waipioPos = mFileName.lastIndexOf("");
            if (waipioPos != -1) {
                mFileName = mFileName.substring(0, waipioPos);
            }

            Log.d(TAG, "Try to play video: " + mFileName);

            if (mFileName.endsWith(".mp4")){
                separatorPos = mFileName.lastIndexOf(".");
                mFileName = mFileName.substring(0, separatorPos);
            }

            int resID = getResources().getIdentifier(mFileName, "raw", getPackageName());

            String path = "android.resource://" + getPackageName() + "/raw/" + resID;

            Uri uri = Uri.parse(path);

            Log.e("FullScreenVideoPlayer", "error: " + path);

            mVideoView.setVideoURI(uri);
            // A position saved by pauseVideo makes playback continue there rather than at the
            // start.
            if (mStopPosition > 0)
                mVideoView.seekTo(mStopPosition);
            // Falls back to full volume when the extras carry no "volume" value; onPrepared
            // applies it.
            mVolume = mExtras.getInt("volume", 100);
        }
        catch (Exception e)
        {
            Log.e("FullScreenVideoPlayer", "error: " + e.getMessage(), e);
            if (mVideoView!=null) {
                mVideoView.stopPlayback();
            }
        }

    }

    private void pauseVideo()
    {
        // Stopping rather than pausing releases the player, so the next resume reloads from the
        // URI and seeks to the saved position.
        mOnPauseCalled = true;
        if (mVideoView != null)
        {
            if (mVideoView.isPlaying())
            {
                if(!mIsCallbackCalled){
                    mStopPosition = mVideoView.getCurrentPosition();
                    mVideoView.stopPlayback();
                }

            }
        }
    }

    public void resumeVideo()
    {
        if (mVideoView != null)
        {
            if (mOnPauseCalled) {
                mOnPauseCalled = false;
                playVideo();
                if (mSubtitles != null && !mSubtitles.isEmpty()) {
                    for (int i = 0; i < mSubtitles.size(); i++) {
                        // Every pending task is removed first so no subtitle fires twice. With a
                        // stop position of 3000 ms, a 2.0 to 5.0 second subtitle gets delays of
                        // -1000 and 2000 ms, while a 1.0 to 2.5 second one is skipped.
                        mSubtitleBox.removeCallbacks(mShowSubtitleTasks.get(i));
                        mSubtitleBox.removeCallbacks(mHideSubtitleTasks.get(i));
                    }
                    for (int i = 0; i < mSubtitles.size(); i++) {
                        // Subtitles whose end, in ms, is at or after the saved stop position are
                        // posted again, timed from that position; one already begun shows at once.
                        if (mSubtitles.get(i).mEndTime * 1000 >= mStopPosition) {
                            mSubtitleBox.postDelayed(mShowSubtitleTasks.get(i), (int) (mSubtitles.get(i).mStartTime * 1000 - mStopPosition));
                            mSubtitleBox.postDelayed(mHideSubtitleTasks.get(i), (int) (mSubtitles.get(i).mEndTime * 1000 - mStopPosition));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // A transition of 0 and 0 turns off the closing animation.
        overridePendingTransition(0, 0);

        sendCallback();
        mVideoIsPlaying = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        pauseVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumeVideo();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoView != null){
            mVideoView.stopPlayback();
            mVideoView = null;
        }
        // Clears the shared reference only if it still points here, so a newer player keeps it.
        if (mInstance == this)
            mInstance = null;
    }

    protected void sendCallback()
    {
        Log.e(TAG, "cocos2dx Video: sendCallback");
        // The guard makes skip, completion and error together produce a single systemVideoEnd.
        if (!mIsCallbackCalled)
        {
            mIsCallbackCalled = true;
            BUtilsAndroid.systemVideoEnd();
        }
    }

    public static FullScreenVideoPlayer getInstance(){
        return mInstance;
    }

    /**
     * Closing afterwards sends no end callback, and pausing saves no position.
     */
    public void dontUseCallBackOnClose(){
        mIsCallbackCalled = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed, so skip, completion or an error are the only ways out.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        finish();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mVideoView.requestFocus();
        // Turns the 0 to 100 volume into the 0.0 to 1.0 gain that MediaPlayer takes, for example
        // 50 to 0.5.
        mp.setVolume((float)mVolume / 100.0f, (float)mVolume / 100.0f);
        mVideoView.start();
    }

    private class ShowSubtitleTask implements Runnable {
        /**
         * Index into mSubtitles of the subtitle this task shows.
         */
        private int mSubtitleIndex = 0;

        public ShowSubtitleTask(int index) {
            mSubtitleIndex = index;
        }

        @Override
        public void run() {
            ShowSubtitle(mSubtitleIndex);
        }
    }

    private class HideSubtitleTask implements Runnable {

        @Override
        public void run() {
            HideSubtitle();
        }
    }

    public void ShowSubtitle(int index)
    {
        if (mSubtitleBox != null && mSubtitles != null)
        {
            // Indices past the end of the list are ignored.
            if (mSubtitles.size() > index)
                mSubtitleBox.setText(mSubtitles.get(index).mText);
        }
    }

    public void HideSubtitle()
    {
        // Hide tasks carry no index, so they clear whatever text is showing.
        if (mSubtitleBox != null)
        {
            mSubtitleBox.setText("");
        }
    }

}
