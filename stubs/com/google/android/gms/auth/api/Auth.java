/*
 * Stand-in for Google Play services' sign-in API (a sign-in service, not rebuilt; no UI). The
 * sign-in screen answers with EXTRA_PLAYER_ID for the player who signed in, or with no data when
 * canceled.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>();

    public static final class GoogleSignInApi {
        public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
        public static final String EXTRA_PLAYER_ID = "player_id";

        public static Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        /** Null for no data; a player id in the data signs that player in. */
        public static GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return null;
            }
            String playerId = data.getStringExtra(EXTRA_PLAYER_ID);
            if (playerId == null) {
                return new GoogleSignInResult(new Status(Status.CANCELED, null));
            }
            GoogleApiClient.setSignedInPlayer(playerId);
            return new GoogleSignInResult(new Status(Status.SUCCESS, null));
        }
    }
}
