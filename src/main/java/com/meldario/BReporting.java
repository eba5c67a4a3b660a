/*
 * Static helpers around the running Cocos2dx activity: one shared instance, opening a market URL
 * through an ACTION_VIEW intent, and casting the activity context back to the game activity.
 */
package com.meldario;

import android.content.Intent;
import android.net.Uri;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BReporting
{
    private static final BReporting mInstance = new BReporting();

    public static void ratingForceShow(String marketUrl)
    {
        Cocos2dxActivity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
    }

    public static BReporting getInstance()
    {
        return mInstance;
    }

    public Cocos2dxActivity getGameActivity()
    {
	    return (Cocos2dxActivity)Cocos2dxActivity.getContext();
    }
}
