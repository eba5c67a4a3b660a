/* Stand-in for Google Play services' connection result (a sign-in service, not rebuilt; not served here). */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int RESOLUTION_REQUIRED = 6;

    private final int mErrorCode;
    private final Intent mResolution;
    private final String mErrorMessage;

    public ConnectionResult(int errorCode, Intent resolution, String errorMessage) {
        mErrorCode = errorCode;
        mResolution = resolution;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    /** Starts the resolution screen for a result. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (mResolution == null) {
            throw new IntentSender.SendIntentException("No resolution");
        }
        // Starts the resolution as a plain Intent through startActivityForResult, whereas the
        // library's result holds a PendingIntent and starts its IntentSender.
        activity.startActivityForResult(mResolution, requestCode);
    }
}
