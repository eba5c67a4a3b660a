/*
 * Bridges the Cocos2d-x game and Android. The native methods report sign-in and version-check
 * results back to the engine, and the static methods are entry points for it. Most of these static
 * methods forward to the single instance's mImplemetation and do nothing while it is null, so
 * initGameServiceGooglePlay has to run before sign-in or achievement calls have any effect. Local
 * push, device and OS details and the store version check do not depend on that implementation.
 * checkAppVersions downloads and parses a page on the calling thread before it calls back into
 * native code.
 */
package com.pelbelix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BGameService
{
    static Logger log = Logger.getLogger(BGameService.class.getName());

    


    public static native void authRespondWithAccessToken(boolean success, String userId, String userAccessToken, String message);
    /**
     * Called by the Google Play implementation with each connection outcome, with the player id on
     * success and a message on failure.
     */
    public static native void authRespond(boolean success, String userId, String userAccessToken, String message);
    /**
     * playStoreAppVersion may be null when the page could not be fetched or parsed.
     */
    public static native void checkAppVersionsCallback(String playStoreAppVersion, String currentAppVersion);

    /**
     * Created eagerly; every static forwarder reads mImplemetation from this one object.
     */
    private static final BGameService mInstance = new BGameService();

    /**
     * Null until an init method sets it, and initGameServiceAmazon leaves it untouched.
     */
    BGameServiceImplementation mImplemetation = null;

    /**
     * Returns capture group 1 of the first match, or null on no match or invalid syntax, so regExp
     * must contain at least one capturing group or group(1) throws, which is not caught here.
     */
    private String getAppVersion(String regExp, String inputText)
    {

        try
        {
            Pattern pattern = Pattern.compile(regExp);
            if(pattern == null)
            return null;

            Matcher matcher = pattern.matcher(inputText);
            if(matcher != null)
            {
                if(matcher.find())
                return matcher.group(1);
            }
        }
        catch (PatternSyntaxException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

     /**
      * The argument is opened directly as the URL to download, and the whole response is read into
      * one string.
      */
     private  String getPlayStoreAppVersion(String bundleID)
    {
        String newVersion = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            String urlText = bundleID;

            URL url = new URL(urlText);
            URLConnection urlConnection = url.openConnection();

            if(urlConnection == null)
            return null;

            urlConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");

            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            if(br != null)
            {
                String strLine;

                // Lines are joined with no separator, so the patterns below see the page as a
                // single line.
                while ( ( strLine = br.readLine() ) != null)
                sb.append(strLine);
                br.close();
            }

            // The first pass keeps group 1 of the block after the "Current Version" label, and the
            // second pass searches only that fragment.
            newVersion = getAppVersion("<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>",sb.toString());
            // Null when the label block is absent, which checkAppVersions passes on as the store
            // version.
            if(newVersion == null)
            return null;


            // Takes the text up to the next '<' after htlgb">, so htlgb">1.2.3</span> gives
            // "1.2.3".
            newVersion = getAppVersion("htlgb\">([^<]*)</s",newVersion);

        }

        catch (IOException e)
        {
            log.info("getPlayStoreAppVersion IOException " + e.getMessage());
            e.printStackTrace();
            // A network or read failure yields null rather than an exception.
            newVersion = null;
        }
        return newVersion;
    }

     /**
      * If the app's own package info cannot be found, the exception is swallowed and the native
      * callback is never made.
      */
     public static void checkAppVersions(String bundleID)
    {
        log.info("public static void checkAppVersions");

        String playStoreAppVersion = BGameService.getInstance().getPlayStoreAppVersion(bundleID);
        String currentAppVersion = "";

        try
        {
            Context context = Cocos2dxActivity.getContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentAppVersion = pInfo.versionName;

            checkAppVersionsCallback(playStoreAppVersion,currentAppVersion);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
    }

    /**
     * Uppercases only the first character, and null or empty input gives "".
     */
    private static String capitalize(String s)
    {
        if (s == null || s.length() == 0)
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
        {
            return s;
        }
        else
        {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static int getLocalTimeZoneOffsetFromGMT()
    {
        // Includes any daylight-saving offset in force now, and integer division truncates toward
        // zero: UTC+5:30 (19800000 ms) gives 5 and UTC-3:30 gives -3.
        return java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
    }

    public static String getDeviceType()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-insensitive prefix test stops the maker being repeated, so manufacturer "acme" with
        // model "Acme X1" gives "Acme X1", while model "X1" gives "Acme X1" through the else
        // branch.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
        {
            return capitalize(model);
        }
        else
        {
            return capitalize(manufacturer) + " " + model;
        }
    }

    static public  String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * The constructor builds its client from the current activity, so the Cocos2dx context must
     * already be set; a second call replaces the implementation and its client.
     */
    static public void initGameServiceGooglePlay()
    {
        BGameService.getInstance().mImplemetation = new BGameServiceGooglePlay();
    }

    static public void initGameServiceAmazon()
    {
    }

    /**
     * The cast assumes the Cocos2dx context is the game activity.
     */
    public Cocos2dxActivity getGameActivity()
    {
        return (Cocos2dxActivity)  Cocos2dxActivity.getContext();
    }

    public static BGameService getInstance()
    {
        return mInstance;
    }

    public static void callOnStartEvent()
    {
        if(mInstance.mImplemetation != null)
        {
            mInstance.mImplemetation.callOnStartEvent();
        }
    }

    public static void callOnStopEvent()
    {
        if(mInstance.mImplemetation != null)
        {
            mInstance.mImplemetation.callOnStopEvent();
        }
    }

    public static void showPlayerLoginView()
    {
        if(mInstance.mImplemetation != null)
        {
            mInstance.mImplemetation.showPlayerLoginView();
        }
    }

    public static void authentificatePlayer()
    {
        if(mInstance.mImplemetation != null)
        {
            mInstance.mImplemetation.playerLogin();
        }
    }


    public static void checkAuthentificatedAccessToken()
    {
        if(mInstance.mImplemetation != null)
        {
            mInstance.mImplemetation.checkAuthentificatedAccessToken();
        }
    }

    public static void postAchievement(String aid,float progress,int value)
    {
        if(mInstance.mImplemetation != null)
        {
            mInstance.mImplemetation.postAchievement(aid,progress,value);
        }
    }

    public static void showAchievementsView()
    {
        if(mInstance.mImplemetation != null)
        {
            mInstance.mImplemetation.showAchievementsView();
        }
    }

    /**
     * Goes straight to the activity, so it works whether or not an implementation is installed.
     */
    public static void sendLocalPush(String title, float delay)
    {

        Cocos2dxActivity.getActivity().notifySendLocalPush(title,delay);
    }

    public static void cancelAllLocalPushes()
    {
        Cocos2dxActivity.getActivity().notifyCancelAllLocalPushes();
    }


    /**
     * Forwarded so the implementation can pick out its own request codes.
     */
    public static void onActivityResult(int requestCode,int resultCode, Intent data)
    {
        Log.w("BGameService","BGameService onActivityResult");

        if(mInstance.mImplemetation != null)
        {
            mInstance.mImplemetation.onActivityResult(requestCode,resultCode,data);
        }
    }

    public static void onStart()
    {
        if(mInstance.mImplemetation != null)
        {
            mInstance.mImplemetation.onStart();
        }
    }

    public static void onResume()
    {
        if(mInstance.mImplemetation != null)
        {
            mInstance.mImplemetation.onResume();
        }
    }

}
