/* Stand-in for the Facebook SDK's Graph response (a sign-in service, not rebuilt): the raw JSON text, and its error if any. */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponse {
    private final String mRawResponse;

    GraphResponse(String rawResponse) {
        mRawResponse = rawResponse;
    }

    public String getRawResponse() {
        return mRawResponse;
    }

    /** The answer's "error", or null when the request succeeded. */
    public FacebookRequestError getError() {
        try {
            JSONObject error = new JSONObject(mRawResponse).optJSONObject("error");
            return error == null ? null : new FacebookRequestError(error.optString("message"));
        } catch (JSONException notAnObject) {
            return null;
        }
    }
}
