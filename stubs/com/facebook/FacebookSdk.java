/* Stand-in for the Facebook SDK's entry point (a sign-in service, not rebuilt): nothing to set up. */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
