/*
 * Plays raw PCM data through an AudioTrack whose mode is fixed when the track is built. A looping
 * sound uses a static buffer the size of the whole clip: writeSamples copies the clip in once and
 * play loops it forever. A one-shot sound uses a streaming buffer: writeSamples starts a
 * low-priority thread that feeds the data in buffer-sized chunks and then releases the track, so
 * such a sound plays once. The volatile flags mIsStopped and mIsStartRelease are how the public
 * methods and the writer thread tell each other to stop. For streaming, play must come before
 * writeSamples, since the thread exits at once while mIsStopped is still true from construction.
 */
package butils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class BSound {
    /**
     * Volatile because the writer thread reads it outside the lock and release sets it to null.
     */
    private volatile AudioTrack mAudioTrack;
    /**
     * Bytes per track buffer: the whole clip for a looping sound, otherwise the platform minimum
     * for the format; also the chunk size used when streaming.
     */
    private int mMinBufferSize;
    private int mFrameCount;
    private boolean mLoops;
    private Thread mThread;
    /**
     * Shared by all instances; counts releases to pace the System.gc calls in release.
     */
    private static int mInstanceCount = 0;
    /**
     * Set once release begins; play, pause, setVolume and release then return early, and the
     * writer thread exits on it.
     */
    private volatile boolean mIsStartRelease = false;
    private static final int MAX_INSTANCE_COUNT = 15;

    /**
     * True until play succeeds, and set again by stop, release, pause-free errors and failed
     * writes; isPlaying reports its inverse.
     */
    private volatile boolean mIsStopped;
    private int mSoundSize;

    public void setPitch(int pitch) {
    }

    /**
     * szSound is the clip length in bytes; channels of 2 picks stereo and bitRate of 16 picks
     * 16-bit samples, while any other value picks mono or 8-bit.
     */
    public BSound(int sampleRate, int channels, int bitRate, int szSound, boolean loops) {
        mLoops = loops;
        mSoundSize = szSound;

        Log.d("BSound", " create size " + mSoundSize);

        if (mLoops) {
            // A static track must hold the whole clip, so its buffer is exactly the clip size.
            mMinBufferSize = szSound;
        } else {
            mMinBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                    bitRate == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
        }
        // Converts bytes to frames, e.g. 8000 bytes of 16-bit stereo give 8000 / 2 / 2 = 2000.
        mFrameCount = mMinBufferSize;
        if (bitRate == 16) {
            mFrameCount /= 2;
        }
        if (channels == 2) {
            mFrameCount /= 2;
        }

        // Can leave mAudioTrack null when the track cannot be built; the object then ignores every
        // call.
        mAudioTrack = createTrack(sampleRate, channels, bitRate);
        mIsStopped = true;
        mThread = null;
    }

    /**
     * Builds the track in static mode for looping sounds and streaming mode otherwise, sized by
     * mMinBufferSize; any exception yields null and marks the sound stopped.
     */
    private AudioTrack createTrack(int sampleRate, int channels, int bitRate) {
        AudioTrack track = null;
        try {
            AudioTrack newTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                    bitRate == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT, mMinBufferSize, !mLoops ? AudioTrack.MODE_STREAM : AudioTrack.MODE_STATIC);
            // An uninitialized track is released and the method returns null; every public method
            // checks for a null track before using it.
            if(newTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
            {
                Log.d("BSound", " createTrack error " + mIsStopped);
                newTrack.release();
                newTrack = null;
            }
            // A newly built track starts with the releasing flag cleared.
            mIsStartRelease = false;
            track = newTrack;
        } catch (Exception e) {
            Log.d("BSound err", " createTrack mIsStopped " + mIsStopped);
            mIsStopped = true;
        }
        return track;
    }

    /**
     * The lock is held only while the thread is created and started; the thread runs unlocked and
     * takes the lock only through its final release call.
     */
    public synchronized void writeSamples(byte[] soundData, int nSize) {
        if (mAudioTrack == null)
            return;

        if (mLoops) {
            // A looping sound fills its static buffer in one write of mMinBufferSize bytes, which
            // the constructor set to the clip size.
            mAudioTrack.write(soundData, 0, mMinBufferSize);
        } else {
                // Stream the data in buffer-sized chunks on a low-priority thread
                mThread = new Thread() {
                    public void run() {
                        this.setPriority(MIN_PRIORITY);

                        int offset = 0;
                        int remain = nSize;

                        int numWritten = 0;
                        while (remain > 0) {
                            // Checked before every chunk, so stop, release or a vanished track
                            // ends the loop within one chunk.
                            if (mIsStopped || mIsStartRelease || mAudioTrack == null || (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)) {
                                mIsStopped = true;
                                break;
                            } else {
                                // Example: 10000 bytes with a 4096-byte buffer go out as 4096,
                                // 4096 and 1808, when each write accepts the full amount.
                                int amount = Math.min(mMinBufferSize, remain);
                                try
                                {
                                    numWritten = mAudioTrack.write(soundData, offset, amount);
                                    if (numWritten < 0) 
                                    {
                                        Log.d("BSound", "writeData error code: " + numWritten);
                                        mIsStopped = true;
                                        break;
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.d("BSound err", e.getMessage() + " writeData mIsStartRelease=" + mIsStartRelease  +  " mSoundSize=" + mSoundSize);
                                    e.printStackTrace();
                                    mIsStopped = true;
                                    break;
                                }
                                // Advances by what write reported, so a partial write is continued
                                // from where it stopped.
                                offset += numWritten;
                                remain -= numWritten;
                            }
                        }

                        Log.d("BSound", "release from thread mIsStartRelease=" + mIsStartRelease  +  " mSoundSize=" + mSoundSize);
                        // The thread releases the track when it ends, whether all data was written
                        // or it was stopped, so the sound cannot play again afterwards.
                        release();
                         
                    }
                };

            mThread.start();
        }
    }

    public synchronized void setVolume(float fVolumeLeft, float fVolumeRight) {
        if (mAudioTrack == null || mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED || mIsStartRelease)
            return;
        try {
             mAudioTrack.setStereoVolume(fVolumeLeft, fVolumeRight);
        } catch (Exception e) {
            Log.d("BSound err", e.getMessage() + " setVolume mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
            e.printStackTrace();            
            mIsStopped = true;
        }
    }

    /**
     * Starts from the stopped or the paused state. Once release has begun, the sound can never play
     * again.
     */
    public synchronized void play() {
        // Returns early when the track is missing, uninitialized, being released or already
        // running; a paused track passes these checks, so this also resumes after pause.
        if (mAudioTrack == null || mIsStartRelease || (!mIsStopped && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) || (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) || mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            return;
        try {
            if (mLoops) {
                // With a loop count of -1 the track loops forever over the whole clip. For example,
                // 2000 frames gives a loop end of 2000.
                mAudioTrack.setLoopPoints(0, mFrameCount, -1);
            } else {
                // A one-shot sound gets a loop count of zero, meaning no repetition.
                mAudioTrack.setLoopPoints(0, mFrameCount, 0);
            }
            mAudioTrack.play();
            mIsStopped = false;
        } catch (Exception e) {
            Log.d("BSound err", e.getMessage() + " interruptThread mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
            e.printStackTrace();
            mIsStopped = true;
        }
    }

    /**
     * play picks its loop count from mLoops, so the flag is set first; stop raises mIsStopped so
     * the following play is not skipped.
     */
    public synchronized void setIsLooped(boolean bIsLooped) {
        if (mLoops != bIsLooped) {
            mLoops = bIsLooped;
            stop();
            play();
        }
    }

    /**
     * Raises the stop flag. A streaming thread sees it before its next chunk, exits and releases
     * the track; a sound with no such thread, such as a looping one, has its track stopped here.
     */
    public synchronized void stop() {
        if (mThread == null && mAudioTrack != null && !mIsStartRelease)
            mAudioTrack.stop();
        // Also clears mThread, so a later stop on the same sound stops the track directly.
        interruptThread();
    }

    public synchronized void pause() {
        // Pause leaves mIsStopped false, so isPlaying keeps reporting true and play can resume the
        // track.
        if (mAudioTrack == null || mIsStartRelease || mIsStopped)
            return;

        mAudioTrack.pause();
    }

    public synchronized void release() {
        if (mAudioTrack == null || mIsStartRelease)
            return;

        // The stop flag goes up before anything is torn down, so the writer thread stops feeding a
        // track that is about to be released.
        interruptThread();

        mIsStartRelease = true;

        try {
            if (mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
            {
            if (mThread != null && !mThread.isInterrupted())
            {
                    Log.d("BSound", "release mThread not Interrupted " + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
            }
            // A paused track's queued data is flushed before stop so it is discarded instead of
            // played out.
            if (mAudioTrack.getPlayState()==AudioTrack.PLAYSTATE_PAUSED)
            {
                try
                {
                    mAudioTrack.flush();
                    Log.d("BSound", " AudioTrack stoped");
                }
                catch (Exception e)
                {
                    Log.d("BSound err", e.getMessage() + " release flush mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
                    e.printStackTrace();
                }
            }
                mAudioTrack.stop();
                mAudioTrack.release();       
            mAudioTrack = null;
            }
        } catch (Exception e) {
            Log.d("BSound err", e.getMessage() + " release mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
            e.printStackTrace();             
        }

        // Periodically ask for a collection after many releases
        if (mInstanceCount++ > MAX_INSTANCE_COUNT) {
            // The post-increment compares the old value: starting from 0, the sixteenth release
            // leaves the count at 16 and the seventeenth resets it and requests a collection, so
            // one request follows every seventeen releases.
            mInstanceCount = 0;
            System.gc();
        }
    }

    /**
     * Reads the stop flag, not the track's play state, so a paused sound still counts as playing.
     */
    public boolean isPlaying() {
        if (mAudioTrack != null) {
            return !mIsStopped;
        }
        return false;
    }

    /**
     * Raises mIsStopped first, since that is what the writer loop polls between chunks, then
     * interrupts and forgets the thread.
     */
    private void interruptThread() {
        mIsStopped = true;
        try {
            if (mThread != null && !mThread.isInterrupted()) {
               mThread.interrupt();
            mThread = null;    
            }
        } catch (Exception e) {
            Log.d("BSound err", e.getMessage() + " interruptThread mIsStopped " + mIsStopped + " mSoundSize=" + mSoundSize + " mIsStartRelease=" + mIsStartRelease);
            e.printStackTrace();
        }
    }
}
