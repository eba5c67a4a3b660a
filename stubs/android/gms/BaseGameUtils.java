/*
 * Stand-in for the Play Games samples' BaseGameUtils helper (part of the sign-in service's
 * samples, not served here): only the connection-failure resolver that the project calls.
 */
package android.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {
    /**
     * Starts the result's resolution for requestCode when it has one, else shows the error.
     * Returns whether a resolution started.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
                                                   int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException error) {
                client.connect();
                return false;
            }
        }
        String message = result.getErrorMessage();
        new AlertDialog.Builder(activity)
                .setMessage(message != null ? message : fallbackErrorMessage)
                .setNeutralButton(android.R.string.ok, null)
                .show();
        return false;
    }
}
