/* Stand-in for the Appodeal SDK's user settings (an ad service, not rebuilt; not served here). */
package com.appodeal.ads;

public class UserSettings {
    private String mUserId;

    public UserSettings setUserId(String userId) {
        mUserId = userId;
        return this;
    }
}
