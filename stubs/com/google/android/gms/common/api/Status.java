/* Stand-in for Google Play services' status (a sign-in service, not rebuilt; not served here). */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {
    public static final int SUCCESS = 0;
    public static final int INTERRUPTED = 14;
    public static final int CANCELED = 16;

    private final int mStatusCode;
    private final Intent mResolution;

    public Status(int statusCode, Intent resolution) {
        mStatusCode = statusCode;
        mResolution = resolution;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isCanceled() {
        return mStatusCode == CANCELED;
    }

    public boolean isInterrupted() {
        return mStatusCode == INTERRUPTED;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    /** Starts the resolution screen for a result. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (mResolution == null) {
            throw new IntentSender.SendIntentException("No resolution");
        }
        // Starts a plain Intent through startActivityForResult, whereas the library's Status holds
        // a PendingIntent and starts its IntentSender.
        activity.startActivityForResult(mResolution, requestCode);
    }
}
