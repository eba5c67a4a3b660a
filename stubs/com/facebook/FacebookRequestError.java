/* Stand-in for the Facebook SDK's request error (a sign-in service, not rebuilt); its text is its message. */
package com.facebook;

public class FacebookRequestError {
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return mErrorMessage;
    }
}
