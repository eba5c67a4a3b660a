/*
 * Implements the game service with Google Play Games sign-in and achievements. googleApiClient,
 * built in the constructor with the Games API, carries connections, the player id and achievement
 * calls. googleApiLogin, built lazily, only supplies the Google Sign-In intent. Connection
 * outcomes reach the engine through BGameService.authRespond, with success from onConnected and
 * failure from onConnectionFailed. Sign-in screens and failure resolutions are launched with
 * RC_SIGN_IN, and their results come back through onActivityResult, which in most branches
 * reconnects googleApiClient. Three fields decide whether a failure starts a resolution, whether
 * start events reconnect and whether a repeated error counts as a cancel.
 */
package com.pelbelix;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.gms.BaseGameUtils;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;



public class BGameServiceGooglePlay implements BGameServiceImplementation,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{

    /**
     * Registers this object for callbacks, so its outcomes arrive in onConnected and
     * onConnectionFailed.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Also registers this object as listener, so any events it raises reach the same handlers,
     * which always query googleApiClient.
     */
    private GoogleApiClient googleApiLogin;

    final static String TAG = "BGameServiceGooglePlay";


    /**
     * Error code of the last failure handled in the else branch of onConnectionFailed. A repeat of
     * the same code is not resolved again until playerLogin starts a new login.
     */
    private int mResolvingErrorCode = 0;
    /**
     * True while a resolution started in onConnectionFailed is outstanding, and while it stays
     * set, further failures are reported without starting another one.
     */
    private boolean mResolvingConnectionFailure = false;
    /**
     * Set by playerLogin and on connecting. Cleared on logout and once a resolution is started.
     * Start events reconnect only while it is set.
     */
    private boolean mSignInClicked = false;


    /**
     * Logs and then shows a dialog, so it needs a thread that may show UI.
     */
    void complain(String message)
    {

        android.util.Log.e(TAG, message);
        alert("Error: " + message);
    }

    /**
     * Used for both the sign-in intent and failure resolutions, and onActivityResult handles only
     * this code.
     */
    private static int RC_SIGN_IN = 9001;

    private static int REQUEST_CODE_RESOLVE_ERR = 1000;

    private GoogleSignInOptions gso;

    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data)
    {

        if (requestCode == RC_SIGN_IN)
        {
            android.util.Log.d(TAG, "BGameServiceGooglePlay onConnect onActivityResult requestCode" + requestCode +" resultCode=" + resultCode + " data=" + data);



            // May be null, in which case the "status" extra is used as a fallback.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Status status = null;
            if(data != null)
            {
                Bundle bundle = data.getExtras();
                if(bundle != null)
                {
                    status = (Status) bundle.get("status");

                    if(status != null)
                    {
                        android.util.Log.d(TAG, "BGameServiceGooglePlay onConnect onActivityResult status = " + status.toString() +" " + status.getStatusCode());
                    }


                }
            }


            if(result != null)
            {
                if(!result.isSuccess())
                {
                    Status sts  = result.getStatus();
                    // Failures that carry a resolution relaunch it with the same request code, so
                    // its result returns here; failures without one leave the flags as they are
                    // and do not reconnect.
                    if(sts.hasResolution())
                    {
                        try
                        {
                            sts.startResolutionForResult(BGameService.getInstance().getGameActivity(), requestCode);
                        }
                        catch (IntentSender.SendIntentException e)
                        {
                            mResolvingConnectionFailure = false;
                            googleApiClient.connect();
                        }
                    }
                }
                else
                {
                    // Reconnecting the Games client lets onConnected report the player to the
                    // engine.
                    mResolvingConnectionFailure = false;
                    googleApiClient.connect();
                }
            }
            else if(status != null)
            {



                // 10 = developer error, 8 = internal error
                if(status.isCanceled() || status.isInterrupted() || status.getStatusCode() == 10 || status.getStatusCode() == 8)
                {
                    mResolvingConnectionFailure = false;
                    googleApiClient.connect();
                }
            }
            else
            {
                // With neither a result nor a status, reconnecting is the only remaining step.
                mResolvingConnectionFailure = false;
                googleApiClient.connect();
            }

        }
    }

    void alert(String message)
    {


            android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(BGameService.getInstance().getGameActivity());
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            android.util.Log.d(TAG, "Showing alert dialog: " + message);
            bld.create().show();

    }

    /**
     * Only builds the client; connecting starts at playerLogin or at a start event once
     * mSignInClicked is set.
     */
    public BGameServiceGooglePlay()
    {

        googleApiClient = new GoogleApiClient.Builder(BGameService.getInstance().getGameActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .build();
    }

    @Override
    public void callOnStartEvent()
    {
        android.util.Log.d(TAG, "BGameServiceGooglePlay callOnStartEvent googleApiClient.connect mSignInClicked=" + mSignInClicked);
        // Reconnects only when the player is signed in or asked to be, so a fresh install does not
        // trigger sign-in on start.
        if (googleApiClient != null && mSignInClicked)
        {
            android.util.Log.d(TAG, "BGameServiceGooglePlay callOnStartEvent googleApiClient.connect CALL");
            googleApiClient.connect();
        }
    }

    /**
     * mSignInClicked is left as it is, so the next start event reconnects a signed-in player.
     */
    @Override
    public void callOnStopEvent()
    {
        if (googleApiClient != null)
        {
            googleApiClient.disconnect();
        }

    }

    @Override
    public void onResume()
    {


    }

    @Override
    public void onStart()
    {

    }

    /**
     * The token and message sent to the engine are both empty strings.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        String message = "";

        String _id = Games.Players.getCurrentPlayerId(googleApiClient);
        android.util.Log.d(TAG, "onConnected " + _id);
        // The player is signed in, also after a resolution, so start events reconnect.
        mSignInClicked = true;

        BGameService.authRespond(true,_id,message,message);
    }

    /**
     * Reconnects right away, whatever mSignInClicked is.
     */
    @Override
    public void onConnectionSuspended(int cause)
    {
        android.util.Log.d(TAG, "BGameServiceGooglePlay onConnectionSuspended googleApiClient.connect mSignInClicked=" + mSignInClicked);

        googleApiClient.connect();
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        android.util.Log.d(TAG, "onConnectionFailed mResolvingConnectionFailure=" + mResolvingConnectionFailure + " connectionResult=" + connectionResult);

        String message = connectionResult.getErrorMessage();
        // For example, a first SIGN_IN_REQUIRED with stored code 0 takes the else branch, starts a
        // resolution and stores the code; if the reconnect after a cancel fails with the same code
        // again, this branch reports "canceled" without a new resolution.
        if (mResolvingConnectionFailure || connectionResult.getErrorCode() == mResolvingErrorCode)
        {
            if(connectionResult.getErrorCode() == mResolvingErrorCode && (mResolvingErrorCode == ConnectionResult.SIGN_IN_REQUIRED || mResolvingErrorCode == ConnectionResult.RESOLUTION_REQUIRED))
                message = "canceled";
        }
        else
        {
            // Clearing mSignInClicked keeps start events from reconnecting while the resolution is
            // on screen.
            if(connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED || mSignInClicked)
            {
                mSignInClicked = false;
                mResolvingConnectionFailure = true;

                if (!BaseGameUtils.resolveConnectionFailure(BGameService.getInstance().getGameActivity(), googleApiClient, connectionResult,RC_SIGN_IN, "Sign-in error"))
                {
                    android.util.Log.d(TAG, "onConnectionFailed mResolvingConnectionFailure inside");
                    // No resolution was launched, so this flag no longer blocks later failures; a
                    // repeat of the same code is still held back by mResolvingErrorCode.
                    mResolvingConnectionFailure = false;
                }
                else
                {
                    // The library message is kept when there is one, and "try resolve" only fills
                    // in a null.
                    if(message == null)
                        message = "try resolve";
                }


                android.util.Log.d(TAG, "onConnectionFailed " + connectionResult);
            }
            // Stored even when no resolution was attempted, so a later identical failure is not
            // resolved.
            mResolvingErrorCode = connectionResult.getErrorCode();
        }
        // Every path through this method reports a failure to the engine.
        BGameService.authRespond(false,"","",message);
    }


    @Override
    public void showPlayerLoginView()
    {
        Activity actv =   BGameService.getInstance().getGameActivity();
        if(googleApiLogin == null)
        {
            // Built once with the default sign-in options and reused for later calls.
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            googleApiLogin = new GoogleApiClient.Builder(actv)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiLogin);
        signInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The result comes back with RC_SIGN_IN and is handled by onActivityResult.
        actv.startActivityForResult(signInIntent, RC_SIGN_IN);


    }


    @Override
    public void playerLogin()
    {
        android.util.Log.d(TAG, "BGameServiceGooglePlay playerLogin googleApiClient.connect");

        mSignInClicked = true;
        // Resetting the stored code lets a failure already seen once start a resolution again.
        mResolvingErrorCode = 0;
        googleApiClient.connect();

    }


    @Override
    public void checkAuthentificatedAccessToken() {

    }

    @Override
    public void playerLogout()
    {
        // With the flag cleared, start events no longer reconnect; the engine gets no authRespond
        // for a logout.
        mSignInClicked = false;
        Games.signOut(googleApiClient);
    }

    @Override
    public void postAchievement(String aid,float progress,int value)
    {
        // When not connected, the update is dropped without notice.
        if (googleApiClient != null && googleApiClient.isConnected())
        {

            // Progress above 99.99 unlocks and ignores value; otherwise value is the increment, so
            // progress 50 with value 1 adds 1 step.
            if(progress > 99.99f)
            {

            Games.Achievements.unlock(googleApiClient, aid);
            }
            else
            {
                Games.Achievements.increment(googleApiClient, aid,value);
            }
        }
    }


    @Override
    public void showAchievementsView()
    {

        if (googleApiClient != null && googleApiClient.isConnected())
        {

            // Request code 0 is not RC_SIGN_IN, so onActivityResult ignores the result of this
            // screen.
            BGameService.getInstance().getGameActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient),0);
        }
    }
}
