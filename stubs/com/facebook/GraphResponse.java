/* Stand-in for the Facebook SDK's Graph response (a sign-in service, not rebuilt): the raw JSON text. */
package com.facebook;

public class GraphResponse {
    private final String mRawResponse;

    GraphResponse(String rawResponse) {
        mRawResponse = rawResponse;
    }

    public String getRawResponse() {
        return mRawResponse;
    }
}
