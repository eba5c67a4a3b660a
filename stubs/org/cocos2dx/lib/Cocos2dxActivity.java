/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt here): it keeps the
 * running game activity for the static getters the project's bridge classes call, and declares the
 * local-push hooks that the game's activity fills.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
    }

    public static Context getContext() {
        return sActivity;
    }

    public static Cocos2dxActivity getActivity() {
        return sActivity;
    }

    public abstract void notifySendLocalPush(String title, float delay);

    public abstract void notifyCancelAllLocalPushes();
}
