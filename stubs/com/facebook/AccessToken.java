/* Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt): a user id and an expiry. */
package com.facebook;

import java.util.Date;

public class AccessToken {
    private static AccessToken sCurrentAccessToken;
    private final String mUserId;
    private final Date mExpires;

    public AccessToken(String userId, Date expires) {
        mUserId = userId;
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isExpired() {
        return !new Date().before(mExpires);
    }
}
