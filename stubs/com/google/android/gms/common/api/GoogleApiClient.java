/*
 * Stand-in for Google Play services' API client (a sign-in service, not rebuilt; no UI, no
 * network). connect() connects when a player is signed in on the device, else fails with
 * SIGN_IN_REQUIRED carrying the sign-in screen as its resolution; both reach the callbacks on the
 * main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** The player signed in on the device, null for none. */
    private static String sSignedInPlayer;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ConnectionCallbacks mConnectionCallbacks;
    private OnConnectionFailedListener mOnConnectionFailedListener;
    private boolean mConnected = false;

    public static String getSignedInPlayer() {
        return sSignedInPlayer;
    }

    public static void setSignedInPlayer(String playerId) {
        sSignedInPlayer = playerId;
    }

    public void connect() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    return;
                }
                if (sSignedInPlayer != null) {
                    mConnected = true;
                    mConnectionCallbacks.onConnected(null);
                } else {
                    mOnConnectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            Auth.GoogleSignInApi.getSignInIntent(GoogleApiClient.this), null));
                }
            }
        });
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static final class Builder {
        private final GoogleApiClient mClient = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mConnectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mClient.mOnConnectionFailedListener = listener;
            return this;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }
}
