/*
 * Connects the Cocos2d-x game's native code to Android services. Music commands for numbered
 * channels go to BMediaPlayer. Other methods report device details, copy text, send mail, list
 * asset or disk folders, judge screen size and free space, show alert dialogs and launch
 * FullScreenVideoPlayer. Subtitles from systemVideoAddSubtitle wait in a static list; the next
 * systemVideoPlay hands them to the player and clears the list, so add them before that call.
 * Clipboard, dialog and video launch work runs on the UI thread, and results return to native code
 * through systemVideoEnd and alertWindowCallback.
 */
package butils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BUtilsAndroid {
    /**
     * Created eagerly when the class loads; every other member is static, so the instance carries
     * no state.
     */
    private final static BUtilsAndroid instance = new BUtilsAndroid();
    public static BUtilsAndroid getInstance() {	return instance;}
    /**
     * Subtitles waiting for the next video launch; null when none are queued.
     */
    private static ArrayList<VideoSubtitle> mSystemVideoSubtitles;

    /**
     * The cast assumes the Cocos2d-x context is the game activity itself.
     */
    public static Cocos2dxActivity getGameActivity(){
        return (Cocos2dxActivity) Cocos2dxActivity.getContext();
    }

    public static Context getGameContext(){
        return Cocos2dxActivity.getContext();
    }

    /**
     * Volume runs 0 to 100 and is scaled to 0.0 to 1.0 for both sides. The cast happens before the
     * division, so 75 gives 0.75 rather than 0. Playback starts first, then the channel's volume
     * is set.
     */
    public static void playBackgroundMusic(final String path, final int volume, final boolean repeat, final int channelID) {
        BMediaPlayer.getInstance().play(channelID, path, repeat);
        BMediaPlayer.getInstance().setVolume(channelID, (float)(volume)/100, (float)(volume)/100);
    }

    public static void setDelayedBackgroundMusicVolume(final int newVolume, final float dt, final int channelID) {
    }

    public static void setPausedBackgroundMusic(final boolean isPaused, final int channelID){
        if (isPaused){
            BMediaPlayer.getInstance().pause(channelID);
        }
        else{
            BMediaPlayer.getInstance().resume(channelID);
        }
    }

    public static void stopBackgroundMusic(final int channelID) {
        BMediaPlayer.getInstance().stop(channelID);
    }

    public static void setBackgroundMusicVolume(final int newVolume, final int channelID){
        BMediaPlayer.getInstance().setVolume(channelID, (float)(newVolume)/100, (float)(newVolume)/100);
    }

    /**
     * Passes every argument straight to a new BSound; the caller owns the returned object.
     */
    public static BSound androidCreateSound(final int sampleRate, final int channels, final int bitRate,
                                              final int soundSize,
                                              final boolean loops){
        return new BSound(sampleRate, channels, bitRate,
                soundSize,
                loops);
    }

    public static boolean isBackgroundMusicPlaying(final int channelID){
        return BMediaPlayer.getInstance().isChannelPlaying(channelID);
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceID(){
        // From Android 6 every device reports the same placeholder MAC address, so its Android ID
        // is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.Secure.getString(Cocos2dxActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Before Android 6 the Wi-Fi connection info's MAC address serves as the identifier.
        WifiManager wifiMan = (WifiManager) Cocos2dxActivity.getContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        return wifiInf.getMacAddress();
    }

    public static String getDeviceOSNameVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceOSVersion() {
        // Gives the API level as a string, while getDeviceOSNameVersion gives the release name.
        return Build.VERSION.SDK;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static void copyToClipboard(final String msg){
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        // The clipboard is set from the UI thread using the older text-only ClipboardManager.
        activity.runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            public void run() {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(msg);
            }
        });
    }

    public native static void systemVideoEnd();

    /**
     * Skip position and subtitles travel to the player as intent extras; the skip coordinates are
     * widened to doubles.
     */
    public static void systemVideoPlay(final String fvideoName, final String fskipText, final float fskipX, final float fskipY) {
        final Cocos2dxActivity activity = getGameActivity();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.w("System_Utils","systemVideoPlay");
                Bundle bundle = new Bundle();

                bundle.putString("videoName", fvideoName);
                bundle.putString("skipText", fskipText);
                bundle.putDouble("skipX", fskipX);
                bundle.putDouble("skipY", fskipY);

                // The queue is read and cleared on the UI thread when the runnable runs, so the
                // next video starts with no subtitles unless more are added.
                if (mSystemVideoSubtitles != null) {
                    bundle.putParcelableArrayList("subtitles", mSystemVideoSubtitles);
                    mSystemVideoSubtitles = null;
                }

                Intent i = new Intent(activity, FullScreenVideoPlayer.class);
                // NO_HISTORY keeps the player out of the back stack once left; NEW_TASK lets it
                // start from the game context.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                i.putExtras(bundle);
                activity.startActivity(i);
            }
        });
    }

    /**
     * Start and end are seconds, as the player multiplies them by 1000 for millisecond delays. The
     * list is created on first use.
     */
    public static void systemVideoAddSubtitle(String text, float startTime, float endTime) {
        Log.w("System_Utils","systemVideoAddSubtitle");
        if (mSystemVideoSubtitles == null)
            mSystemVideoSubtitles = new ArrayList<VideoSubtitle>();

        mSystemVideoSubtitles.add(new VideoSubtitle(text, startTime, endTime));
    }

    public static void systemSendEMail(final String email, final String title, final String text) {
        final Cocos2dxActivity activity = getGameActivity();
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]
                { email });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        // The system chooser opens with an empty title; EXTRA_EMAIL needs an array even for one
        // address.
        activity.startActivity(Intent.createChooser(emailIntent, ""));
    }

    // lists folder entries one per line; directories end with "/"
    public static String androidEnumFolder(String path) {
        // A leading "assets/" switches to the packaged asset tree and is removed, so
        // "assets/sounds/" becomes "sounds" in asset mode. The trailing slash is then dropped so
        // joined paths have no double slash. Asset entries come back as bare names, disk entries
        // as the full path built from the folder. Any failure yields an empty string.
        boolean assets = false;
        if (path.startsWith("assets/")) {
            path = path.substring("assets/".length());
            assets = true;
        }
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        if (assets) {
            String list = "";
            AssetManager assetMgr = org.cocos2dx.lib.Cocos2dxActivity.getContext().getAssets();
            try {
                // A failed asset listing prints the trace and returns an empty string rather than
                // a partial list.
                String[] files = assetMgr.list(path);
                for (String fname : files) {
                    boolean isFile = true;
                    try {
                        // Opening fails for a directory, so an IOException marks the entry as a
                        // folder and it gets a trailing "/". Entries of the asset root have no
                        // folder in front.
                        assetMgr.open(path.isEmpty() ? fname : path + "/" + fname).close();
                    } catch (IOException e) {
                        isFile = false;
                    }
                    if (!isFile)
                        fname += "/";
                    list += fname + "\n";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            return list;
        } else {
            File file = new File(path);
            String list = "";
            if (file.exists()) {
                File[] files = file.listFiles();
                // A regular file or an unreadable folder has no listing, the same as a missing one.
                if (files == null)
                    return "";
                for (File f : files) {
                    if (f.isDirectory())
                        list += f + "/\n";
                    else
                        list += f + "\n";
                }
                return list;
            } else
                return "";
        }
    }

    public static boolean androidIsPhoneDevice(){
        // Converts pixels to inches with the per-axis dpi and takes the diagonal; anything under
        // 6.5 inches counts as a phone. For example, 1080 by 1920 at 420 dpi gives 2.57 by 4.57
        // inches, about 5.24 diagonal, so it is a phone.
        DisplayMetrics dm = new DisplayMetrics();
        Cocos2dxActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float height = dm.heightPixels / dm.ydpi;
        float width = dm.widthPixels / dm.xdpi;

        double diagonalSize = Math.sqrt(width*width + height*height);
        return !(diagonalSize >= 6.5);
    }

    /**
     * Button btn0 reports 0, btn1 reports 1 and the optional btn2 reports 2; tag is echoed back so
     * native code can tell dialogs apart. The dialog cannot be cancelled, so only a button press
     * closes it.
     */
    public static void showSystemAlertWindow(final String title, final String message, final String btn0, final String btn1, final String btn2,
                                              final int tag){
        Cocos2dxActivity activity = Cocos2dxActivity.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivity activity =Cocos2dxActivity.getActivity();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);

                builder.setPositiveButton(btn0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertWindowCallback(tag, 0);
                    }
                });
                builder.setNegativeButton(btn1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertWindowCallback(tag, 1);
                    }
                });
                if(btn2!=null){
                    builder.setNeutralButton(btn2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertWindowCallback(tag, 2);
                        }
                    });
                }
                builder.show();

            }
        });
    }
    // check if we have enough space (in bytes)
    public static boolean systemIsEnoughSpace(final int file_size){
        // Measures free space on the internal data partition. The size is an int, so requests
        // above about 2 GB cannot be expressed, and equal space counts as not enough.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            return stat.getAvailableBytes() > file_size;
        }
        else{
            // The product is taken in long; 1,000,000 blocks of 4096 bytes is 4,096,000,000, past
            // the int range.
            return (long)stat.getAvailableBlocks() * stat.getBlockSize() > file_size;
        }


    }

    /**
     * Implemented in native code; receives the dialog tag and the index of the pressed button.
     */
    public native static void alertWindowCallback(int tag, int btn);

}
