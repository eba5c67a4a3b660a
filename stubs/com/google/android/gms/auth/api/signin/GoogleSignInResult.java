/* Stand-in for Google Play services' sign-in result (a sign-in service, not rebuilt; not served here). */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final Status mStatus;

    public GoogleSignInResult(Status status) {
        mStatus = status;
    }

    public boolean isSuccess() {
        return mStatus.getStatusCode() == Status.SUCCESS;
    }

    public Status getStatus() {
        return mStatus;
    }
}
