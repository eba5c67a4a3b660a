/*
 * Stand-in for the Facebook SDK's Graph requests (a sign-in service, not rebuilt; no network).
 * Requests answer on the main thread from a small in-memory graph that a test or an example fills:
 * nodes by id (users, app requests), and each node's edges ("friends", "invitable_friends",
 * "apprequests") as lists of node ids. "/me" is the token's user; an edge answers {"data":[...]}
 * with the requested fields; DELETE "/{id}" removes that node.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Map<String, JSONObject> sNodes = new HashMap<String, JSONObject>();
    private static final Map<String, List<String>> sEdges = new HashMap<String, List<String>>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    /** Adds a node to the graph, or replaces the one with its "id". */
    public static void putNode(JSONObject node) {
        sNodes.put(node.optString("id"), node);
    }

    /** Sets the node ids that an edge of a node leads to, for example the friends of a user. */
    public static void setEdge(String id, String edge, String... nodeIds) {
        sEdges.put(id + "/" + edge, new ArrayList<String>(Arrays.asList(nodeIds)));
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject object;
                try {
                    object = new JSONObject(response.getRawResponse());
                    if (object.has("error")) object = null;
                } catch (JSONException error) {
                    object = null;
                }
                callback.onCompleted(object, response);
            }
        });
    }

    public void executeAsync() {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                String raw;
                try {
                    raw = answer();
                } catch (JSONException error) {
                    raw = "{\"error\":{\"message\":" + JSONObject.quote(error.getMessage()) + "}}";
                }
                mCallback.onCompleted(new GraphResponse(raw));
            }
        });
    }

    private String answer() throws JSONException {
        if (mAccessToken == null || mAccessToken.isExpired()) {
            throw new JSONException("An active access token must be used");
        }
        String[] parts = mGraphPath.replaceAll("^/+|/+$", "").split("/");
        String id = parts[0].equals("me") ? mAccessToken.getUserId() : parts[0];
        if (mHttpMethod == HttpMethod.DELETE) {
            boolean removed = sNodes.remove(id) != null;
            for (List<String> nodeIds : sEdges.values()) {
                nodeIds.remove(id);
            }
            return new JSONObject().put("success", removed).toString();
        }
        if (parts.length == 1) {
            return fields(node(id)).toString();
        }
        JSONArray data = new JSONArray();
        List<String> nodeIds = sEdges.get(id + "/" + parts[1]);
        if (nodeIds != null) {
            for (String nodeId : nodeIds) {
                data.put(fields(node(nodeId)));
            }
        }
        return new JSONObject().put("data", data).toString();
    }

    private static JSONObject node(String id) throws JSONException {
        JSONObject node = sNodes.get(id);
        return node != null ? node : new JSONObject().put("id", id);
    }

    /** The node with only the fields the request asks for, or whole when it names none. */
    private JSONObject fields(JSONObject node) throws JSONException {
        String fields = mParameters == null ? null : mParameters.getString("fields");
        if (fields == null) {
            return node;
        }
        JSONObject answer = new JSONObject();
        for (String field : fields.split(",")) {
            field = field.trim();
            if (node.has(field)) {
                answer.put(field, node.get(field));
            }
        }
        return answer;
    }
}
