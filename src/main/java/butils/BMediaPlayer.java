/*
 * Plays sound and music files on three numbered channels (0, 1 and 2) through one shared instance.
 * Each channel holds its own MediaPlayer plus its last path, loop flag, pause flag and left
 * volume. A play call normalizes the given path, releases whatever the channel held and builds a
 * new player, looking first in the Cocos2d-x writable directory and then in the bundled assets.
 * Stop, pause, resume, setVolume and isChannelPlaying act on the channel's current player, skip
 * the player call when it is null, and ignore unknown channel numbers. A static list of TrackInfo
 * entries can be replayed later through playMusicThatWasStartedInBackground.
 */
package butils;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class BMediaPlayer implements MediaPlayer.OnPreparedListener{
	private static final String TAG = "BMediaPlayer";
	
	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
	 */
	private static final BMediaPlayer instance = new BMediaPlayer();

	private MediaPlayer mFirstPlayer = null;
	private Thread mFirstThread = null;
	/**
	 * Path after normalization by playFirstChannel, relative to both the writable directory and
	 * the asset root.
	 */
	private String mFirstChannelPath;
	private boolean mFirstChannelLooped = false;
	/**
	 * Set by pause and cleared by resume; resume only calls start on the player when this is set.
	 */
	private boolean mFirstChannelPaused = false;
	/**
	 * Holds only the left volume passed to setVolume.
	 */
	private float mFirstChannelVolume = 0.0f;

	/**
	 * The second and third channels mirror the first channel's fields and follow the same rules.
	 */
	private MediaPlayer mSecondPlayer = null;
	private Thread mSecondThread = null;
	private String mSecondChannelPath;
	private boolean mSecondChannelLooped = false;
	private boolean mSecondChannelPaused = false;
	private float mSecondChannelVolume = 0.0f;

	private MediaPlayer mThirdPlayer = null;
	private Thread mThirdThread = null;
	private String mThirdChannelPath;
	private boolean mThirdChannelLooped = false;
	private boolean mThirdChannelPaused = false;
	private float mThirdChannelVolume = 0.0f;

	private BMediaPlayer() {
	}

	public static BMediaPlayer getInstance() {
		return instance;
	}
		
    /**
     * Creates a player for path and starts it, returning it even when neither source could be
     * loaded; the caller then stores a player that never started and releases it on the next play
     * or release.
     */
    private MediaPlayer loadAndPlay(String path, boolean bLoop)
    {
    	MediaPlayer player = new MediaPlayer();
    	player.setOnPreparedListener(this);
    	
    	int err = 0;
    	try {
			// The writable path is built by plain string concatenation, so a relative path such as
			// music/theme.mp3 only lands inside the directory if the returned prefix ends with a
			// separator.
			String fpath = Cocos2dxHelper.getCocos2dxDirectoryWritablePath()+path;
    		File file = new File(fpath);
    		if(file.exists())
    		{
    			player.setLooping(bLoop);
    			player.setDataSource(fpath);
		    	// prepare blocks until the source is ready, so start can follow directly.
		    	player.prepare();
		    	player.start();    		    			
    		}
    		else
    			err = 1;    		
    	}
		catch (Exception e) {
			// Any exception while loading from the writable directory sends control to the asset
			// fallback, just like a missing file, with the player reset to take a new source.
			player.reset();
			err = 1;
		}
    	
    	// Not in the writable directory: fall back to the bundled asset
    	if (err == 1) {
	    	AssetFileDescriptor afd = null;		    	
	    	try {
	    		// The asset is opened with the same relative path that was tried in the writable
	    		// directory.
	    		afd = Cocos2dxActivity.getContext().getAssets().openFd(path);
	    		if (afd == null) {
		        	Log.v("BUTILS_DEBUG", String.format("BMediaPlayer1: error loading %1$s", path));
	    		}
	    		else {
	    			player.setLooping(bLoop);
	    			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			    	player.prepare();
			    	player.start();    		    			
	    		}
	    	}
	    	catch (Exception e) {
	        	Log.v("BUTILS_DEBUG", String.format("BMediaPlayer2: error loading %1$s: %2$s", path, e));
	    	}
			finally {
				// The descriptor is closed on every path once it was opened, whether loading
				// succeeded or failed.
				if (afd != null) {
					try {
						afd.close();
					} catch (IOException e) {
					}
				}
			}
    	}
    	
		return player;
	}	

	/**
	 * Routes to the channel's play method; numbers other than 0, 1 and 2 do nothing.
	 */
	public void play(int nPlayer, String szFile, boolean bLoop)
	{
		switch (nPlayer)
		{
		case 0: 
			playFirstChannel(szFile, bLoop);
			break;
		case 1: 
			playSecondChannel(szFile, bLoop);
			break;
		case 2: 
			playThirdChannel(szFile, bLoop);
			break;
		}
	}

	public void playFirstChannel(String path, boolean bLoop) {
    	// Strips everything up to and including res/sounds/, e.g. assets/res/sounds/click.wav
    	// becomes click.wav, so sound effects are looked up at the root of both sources.
    	int nPos1 = path.indexOf("res/sounds/");
    	if(nPos1 != -1)
    		path = path.substring(nPos1 + "res/sounds/".length(), path.length());
    	else {
    	// Music keeps its folder: res/music/theme.mp3 becomes music/theme.mp3, cut just after the
    	// first res/ in the string. Paths with neither marker are used unchanged.
    	nPos1 = path.indexOf("res/music/");
    	if(nPos1 != -1)
    		path = path.substring(path.indexOf("res/") + "res/".length(), path.length());
    	}

		mFirstChannelPath = path;
		mFirstChannelLooped = bLoop;		
		// Releasing before loading frees the previous player even when the new path is empty, so
		// playing an empty path just silences the channel.
		release(0);		
		if (mFirstChannelPath != null && !mFirstChannelPath.equals("")) {
			mFirstPlayer = loadAndPlay(mFirstChannelPath, mFirstChannelLooped);		
		}
	}

	/**
	 * Same normalization and release-then-load order as playFirstChannel, applied to channel 1.
	 */
	public void playSecondChannel(String path, boolean bLoop) {
    	int nPos1 = path.indexOf("res/sounds/");
    	if(nPos1 != -1)
    		path = path.substring(nPos1 + "res/sounds/".length(), path.length());
    	else {
    	nPos1 = path.indexOf("res/music/");
    	if(nPos1 != -1)
    		path = path.substring(path.indexOf("res/") + "res/".length(), path.length());
    	}

		mSecondChannelPath = path;
		mSecondChannelLooped = bLoop;		
		release(1);		
		if (mSecondChannelPath != null && !mSecondChannelPath.equals("")) {
			mSecondPlayer = loadAndPlay(mSecondChannelPath, mSecondChannelLooped);
		}
	}
	
	/**
	 * Same normalization and release-then-load order as playFirstChannel, applied to channel 2.
	 */
	public void playThirdChannel(String path, boolean bLoop) {
    	int nPos1 = path.indexOf("res/sounds/");
    	if(nPos1 != -1)
    		path = path.substring(nPos1 + "res/sounds/".length(), path.length());
    	else {
    	nPos1 = path.indexOf("res/music/");
    	if(nPos1 != -1)
    		path = path.substring(path.indexOf("res/") + "res/".length(), path.length());
    	}

		mThirdChannelPath = path;
		mThirdChannelLooped = bLoop;		
		release(2);		
		if (mThirdChannelPath != null && !mThirdChannelPath.equals("")) {
			mThirdPlayer = loadAndPlay(mThirdChannelPath, mThirdChannelLooped);
		}
	}
	
	public void setVolume(int nPlayer, float fVolumeLeft, float fVolumeRight)
	{
		switch (nPlayer)
		{
		case 0: 
			if (mFirstPlayer != null)
				mFirstPlayer.setVolume(fVolumeLeft, fVolumeRight);
			// The stored volume is updated even when the channel has no player, and only the left
			// value is remembered.
			mFirstChannelVolume = fVolumeLeft;
			break;
		case 1: 
			if (mSecondPlayer != null)
				mSecondPlayer.setVolume(fVolumeLeft, fVolumeRight);
			mSecondChannelVolume = fVolumeLeft;
			break;
		case 2: 
			if (mThirdPlayer != null)
				mThirdPlayer.setVolume(fVolumeLeft, fVolumeRight);
			mThirdChannelVolume = fVolumeLeft;
			break;
		}		
	}
	
	public void stop(int nPlayer)
	{
		try
		{
			switch (nPlayer)
			{
			case 0: 
				// Only a player that is currently playing is stopped; a paused player is left
				// paused and keeps its pause flag.
				if (mFirstPlayer != null && mFirstPlayer.isPlaying()) {
					mFirstPlayer.stop();
				}
				break;
			case 1: 
				if (mSecondPlayer != null && mSecondPlayer.isPlaying()) {
					mSecondPlayer.stop();
				}
				break;
			case 2: 
				if (mThirdPlayer != null && mThirdPlayer.isPlaying()) {
					mThirdPlayer.stop();
				}
				break;
			}
		}
		catch (IllegalStateException e) {
			// An IllegalStateException from a player in the wrong state is logged instead of
			// propagated.
			Log.d(TAG, "stop(" + nPlayer + ") " + e.getMessage());
		}
	}

	public void resume(int nPlayer)
	{
		try
		{
			switch (nPlayer)
			{
			case 0: 
				// start runs only after a pause recorded by pause, and the flag is cleared either
				// way, so a second resume does nothing.
				if (mFirstPlayer != null && mFirstChannelPaused) {
					mFirstPlayer.start();    		
				}
				mFirstChannelPaused = false;
				break;
			case 1: 
				if (mSecondPlayer != null && mSecondChannelPaused) {
					mSecondPlayer.start();    		
				}
				mSecondChannelPaused = false;
				break;
			case 2: 
				if (mThirdPlayer != null && mThirdChannelPaused) {
					mThirdPlayer.start();    		
				}
				mThirdChannelPaused = false;
				break;
			}
		}
		catch (IllegalStateException e) {
			Log.d(TAG, "resume(" + nPlayer + ") " + e.getMessage());
		}
	}

	public void pause(int nPlayer)
	{
		try
		{
			switch (nPlayer)
			{
			case 0: 
				if (mFirstPlayer != null && mFirstPlayer.isPlaying()) {
					mFirstPlayer.pause();
				}
				// The flag is set even when nothing was playing, so a later resume will call start
				// on whatever player the channel holds by then.
				mFirstChannelPaused = true;
				break;
			case 1: 
				if (mSecondPlayer != null && mSecondPlayer.isPlaying()) {
					mSecondPlayer.pause();
				}
				mSecondChannelPaused = true;
				break;
			case 2: 
				if (mThirdPlayer != null && mThirdPlayer.isPlaying()) {
					mThirdPlayer.pause();
				}
				mThirdChannelPaused = true;
				break;
			}
		}
		catch (IllegalStateException e) {
			Log.d(TAG, "pause(" + nPlayer + ") " + e.getMessage());
		}
	}

	/**
	 * Interrupts the channel's thread if one is stored, releases the player and clears the field,
	 * leaving the channel empty until the next play.
	 */
	public void release(int nPlayer)
	{
		try
		{
			switch (nPlayer)
			{
			case 0: 
				try
				{
					if (mFirstThread != null)
					{
						mFirstThread.interrupt();
						mFirstThread = null;
					}
				}
				catch (NullPointerException e) {
				}

				if (mFirstPlayer != null)
				{
					mFirstPlayer.release();
				}
				mFirstPlayer = null;
				break;
			case 1: 
				try
				{
					if (mSecondThread != null)
					{
						mSecondThread.interrupt();
						mSecondThread = null;
					}
				}
				catch (NullPointerException e) {
				}
				
				if (mSecondPlayer != null) {
					mSecondPlayer.release();
				}
				mSecondPlayer = null;
				break;
			case 2: 
				try
				{
					if (mThirdThread != null)
					{
						mThirdThread.interrupt();
						mThirdThread = null;
					}
				}
				catch (NullPointerException e) {
				}
				
				if (mThirdPlayer != null) {
					mThirdPlayer.release();
				}
				mThirdPlayer = null;
				break;
			}
		}
		catch (IllegalStateException e) {
			Log.d(TAG, "release(" + nPlayer + ") " + e.getMessage());
		}
	}

	/**
	 * Returns false for unknown channels, an empty channel, or a player whose isPlaying raises
	 * IllegalStateException.
	 */
	public boolean isChannelPlaying(int nPlayer)
	{
		try
		{
			switch (nPlayer)
			{
			case 0: 
				if (mFirstPlayer != null && mFirstPlayer.isPlaying()) {
					return true;
				}
				break;
			case 1: 
				if (mSecondPlayer != null && mSecondPlayer.isPlaying()) {
					return true;
				}
				break;
			case 2: 
				if (mThirdPlayer != null && mThirdPlayer.isPlaying()) {
					return true;
				}
				break;
			}
		}
		catch (IllegalStateException e) {
			Log.d(TAG, "isChannelPlaying(" + nPlayer + ") " + e.getMessage());			
		}		
		return false;
	}

	/**
	 * Starts a player once its preparation is reported to this listener, which loadAndPlay
	 * registers on every player it creates.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
	}
	
	/**
	 * Describes a track to replay: channel number, path as passed to play, loop flag and a volume
	 * applied to both sides.
	 */
	private class TrackInfo {
		public TrackInfo() {
			playerNumber = -1;
			path = "";
			bLoops = false;
			volume = 0.0f;
		}
		
		/**
		 * Equality compares only the channel number, so list lookups such as contains or remove
		 * treat two entries for the same channel as the same track.
		 */
		@Override
		public boolean equals(Object obj) {
			  TrackInfo o = (TrackInfo)obj;
			  return playerNumber == o.playerNumber;
		}
				
		public int playerNumber;
		public String path;
		public boolean bLoops;
		public float volume;
	}
	
	/**
	 * Static, so it lives for the whole process alongside the single instance.
	 */
	private static final List<TrackInfo> musicThatWasStartedInBackground = new ArrayList<TrackInfo>();

	/**
	 * Replays each stored entry in list order and empties the list as it goes; an empty list
	 * returns at once.
	 */
	public void playMusicThatWasStartedInBackground()
	{
		if (musicThatWasStartedInBackground.isEmpty())
			return;

		Iterator<TrackInfo> it = musicThatWasStartedInBackground.iterator();
		while (it.hasNext()) {
			TrackInfo trackInfo = it.next();
			
			// Volume is set after play because play releases the channel's old player; set
			// earlier, it would reach the player that is about to be discarded.
			play(trackInfo.playerNumber, trackInfo.path, trackInfo.bLoops);
			setVolume(trackInfo.playerNumber, trackInfo.volume, trackInfo.volume);

			// Removal goes through the iterator so the list can shrink inside the loop without a
			// ConcurrentModificationException.
			it.remove();
		}
	}	
}
