package com.pelbelix;

import android.content.Intent;

/**
 * Game-service backend operations that the BGameService facade calls for sign-in, achievements
 * and the activity's lifecycle.
 */
public interface BGameServiceImplementation
{
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void callOnStartEvent();
    void callOnStopEvent();
    void onResume();
    void onStart();
    void showPlayerLoginView();
    void playerLogin();
    void checkAuthentificatedAccessToken();
    void playerLogout();
    void postAchievement(String aid, float progress, int value);
    void showAchievementsView();
}
