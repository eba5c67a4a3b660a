/*
 * Bridges the game's native code and the Facebook SDK for login, Graph API queries, game requests
 * and purchase logging. Native code calls the static methods, and results go back through the
 * native methods. They arrive either straight away or from SDK callbacks that run when an
 * asynchronous Graph request completes or when a login or request dialog returns its result
 * through onActivityResult. The shared singleton holds the app-events logger and the
 * CallbackManager that facebookInit creates, and onActivityResult forwards nothing while that
 * manager is still null. facebookLogin and both game-request methods register their callbacks with
 * that manager.
 */
package com.elsavik;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.logging.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class BFacebook {
    /**
     * Created once in the constructor from the activity that is current when the class is first
     * initialized.
     */
    private AppEventsLogger mAppLogger;
    /**
     * Null until facebookInit runs; callbacks registered on it only fire when onActivityResult
     * feeds it the activity results.
     */
    public CallbackManager mCallbackManager;
    static Logger log = Logger.getLogger(BFacebook.class.getName());
    /**
     * Built during class initialization, so the constructor reads Cocos2dxActivity's context at
     * the moment this class is first touched.
     */
    public static final BFacebook mInstance = new BFacebook();

    public Cocos2dxActivity getGameActivity() {
        return (Cocos2dxActivity) Cocos2dxActivity.getContext();
    }

    public BFacebook() {
        mAppLogger = AppEventsLogger.newLogger(getGameActivity());
    }

    public AppEventsLogger getAppEventsLogger() {
        return mAppLogger;
    }

    public static void initializeFacebook() {
        // The SDK is initialized before activateApp records the app activation for the current
        // activity.
        FacebookSdk.sdkInitialize(mInstance.getGameActivity());
        mInstance.getAppEventsLogger();
        AppEventsLogger.activateApp(mInstance.getGameActivity());

        log.info("BFacebook::initializeFacebook JAVA");
    }

    public static void facebookInit() {
        log.info("BFacebook::facebookInit JAVA ");
        // Replaces any earlier manager, so callbacks registered on a previous one no longer
        // receive the results that onActivityResult forwards.
        mInstance.mCallbackManager = CallbackManager.Factory.create();

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A cached, unexpired token counts as an immediate login, and native code receives the
        // user id with an empty error string. An expired or missing token is only logged, and
        // loginCallback is not called.
        if (null != accessToken) {
            if (!accessToken.isExpired()) {
                log.info("BFacebook::facebookInit JAVA accessToken is valid");
                log.info(accessToken.getUserId());
                loginCallback(accessToken.getUserId(), "");
            } else {
                log.info("BFacebook::facebookInit JAVA accessToken is expire");
            }
        } else {
            log.info("BFacebook::facebookInit JAVA accessToken is NULL");
        }
    }

    public static boolean facebookIsLoggedIn() {
        boolean isLoggedIn = false;

        // True only when a token exists and has not expired; the token is not refreshed here.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (null != accessToken) {
            if (false == accessToken.isExpired()) {
                isLoggedIn = true;
            }
        }

        return isLoggedIn;
    }

    public static String getFBUserID() {
        log.info("BFacebook::getFBUserID JAVA");

        // Stays empty when there is no token or it has expired, so an empty string means no valid
        // session.
        String userID = "";

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (null != accessToken) {
            if (false == accessToken.isExpired()) {
                log.info("BFacebook::getFBUserID JAVA accessToken is valid");
                log.info(accessToken.getUserId());
                userID = accessToken.getUserId();
            }
        }

        return userID;
    }

    /**
     * Reports every login outcome: a user id with an empty error on success, or an empty id with
     * an error text such as "canceled" on failure.
     */
    public static native void loginCallback(String userId, String error);

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked because this may be called before facebookInit has created the manager; results
        // arriving then are dropped.
        if ((mInstance != null) && (mInstance.mCallbackManager != null)) {
            mInstance.mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void facebookLogin(int timeOut) {
        log.info("TEST BFacebook::facebookLogin JAVA");
        List<String> permissions = new ArrayList<String>();
        permissions.add("user_friends");
        permissions.add("public_profile");

        log.info("TEST BFacebook::facebookLogin List<String> JAVA");

        // Starts the login flow, whose result comes back through the activity result and the
        // callback that the next statement registers with the shared manager.
        LoginManager.getInstance().logInWithReadPermissions(mInstance.getGameActivity(), permissions);
        log.info("TEST BFacebook::facebookLogin LoginManager JAVA");

        LoginManager.getInstance().registerCallback(mInstance.mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        log.info("TEST BFacebook::LoginManager onSuccess");
                        final AccessToken accessToken = loginResult.getAccessToken();
                        // The login token is used for a Graph "me" request, and native code
                        // receives the id from that response, not the token's user id, once the
                        // request completes asynchronously.
                        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // A failed request has no object, and its error is
                                        // reported instead.
                                        if (object == null) {
                                            loginCallback("", String.valueOf(response.getError()));
                                            return;
                                        }
                                        log.info(object.optString("name"));
                                        log.info(object.optString("id"));
                                        log.info(accessToken.getUserId());
                                        loginCallback(object.optString("id"), "");
                                    }
                                });
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        log.info("TEST BFacebook::LoginManager onCancel");
                        loginCallback("", "canceled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        log.info("TEST BFacebook::LoginManager onError");
                        // The exception's text becomes the error string, with an empty user id.
                        loginCallback("", exception.toString());
                    }
                });
    }

    public static void facebookLogout() {
        // Clears the SDK's current login; loginCallback is not invoked.
        LoginManager.getInstance().logOut();
    }

    public static void loadAppFriendList() {
        Bundle params = new Bundle();
        params.putString("fields", "id,name");
        // Runs asynchronously with the current token, and the raw response body is handed to
        // native code unparsed, so parsing is left to native code.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends/",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        String resp = response.getRawResponse();
                        mInstance.loadAppFriendListResponce(resp);
                    }
                }
        ).executeAsync();
    }

    /**
     * Instance native method, called on the singleton from the Graph callback.
     */
    private native void loadAppFriendListResponce(String jsonfriendsDescription);

    public static void loadInvitableFriendList() {
        Bundle params = new Bundle();
        // Asks for id, name and picture for each friend, one field more than the app friend list
        // requests.
        params.putString("fields", "id, name, picture");
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/invitable_friends",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        String resp = response.getRawResponse();
                        mInstance.loadInvitableFriendListResponce(resp);
                    }
                }
        ).executeAsync();
    }

    private native void loadInvitableFriendListResponce(String jsonfriendsDescription);

    public static void askForItemFromFriends(String objID, String title, String text,
                                             String payload, String friend_id) {
        final GameRequestDialog requestDialog = new GameRequestDialog(Cocos2dxActivity.getActivity());

        // Success, cancel and error go to the same three native methods that sendPresentToFriend
        // uses, so the callback alone does not tell native code whether an ask or a send finished.
        requestDialog.registerCallback(mInstance.mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                mInstance.sendPresentToFriendCompleted();
            }

            @Override
            public void onCancel() {
                mInstance.sendPresentToFriendCanceled();
            }

            @Override
            public void onError(FacebookException exception) {
                mInstance.sendPresentToFriendError();
            }
        });

        // friend_id may hold several ids separated by commas: "12,34" becomes the recipients 12
        // and 34, and an id without commas gives a single recipient.
        List<String> friendIds = new ArrayList<String>(Arrays.asList(friend_id.split(",")));
        GameRequestContent gameRequestContent = new GameRequestContent.Builder()
                .setTitle(title)
                .setMessage(text)
                .setData(payload)
                .setObjectId(objID)
                .setRecipients(friendIds)
                .setActionType(GameRequestContent.ActionType.ASKFOR)
                .build();

        // When the dialog cannot show this content, nothing is displayed and no native callback is
        // made.
        if (requestDialog.canShow(gameRequestContent)) {
            GameRequestDialog.show(Cocos2dxActivity.getActivity(), gameRequestContent);
        }
    }

    public static void sendPresentToFriend(String objID, String title, String text,
                                           String payload, String friend_id) {
        final GameRequestDialog requestDialog = new GameRequestDialog(Cocos2dxActivity.getActivity());

        requestDialog.registerCallback(mInstance.mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                mInstance.sendPresentToFriendCompleted();
            }

            @Override
            public void onCancel() {
                mInstance.sendPresentToFriendCanceled();
            }

            @Override
            public void onError(FacebookException exception) {
                mInstance.sendPresentToFriendError();
            }
        });

        // Unlike askForItemFromFriends, this method takes friend_id whole as a single recipient
        // and does not split it on commas.
        List<String> friendIds = new ArrayList<String>();
        friendIds.add(friend_id);
        // Same content as the ask version apart from the SEND action type.
        GameRequestContent gameRequestContent = new GameRequestContent.Builder()
                .setTitle(title)
                .setMessage(text)
                .setData(payload)
                .setObjectId(objID)
                .setRecipients(friendIds)
                .setActionType(GameRequestContent.ActionType.SEND)
                .build();

        if (requestDialog.canShow(gameRequestContent)) {
            GameRequestDialog.show(Cocos2dxActivity.getActivity(), gameRequestContent);
        }
    }

    private native void sendPresentToFriendCompleted();

    private native void sendPresentToFriendCanceled();

    private native void sendPresentToFriendError();

    public static void checkAllPendingRequests() {
        Bundle params = new Bundle();
        // Fetches the pending app requests with their sender, object, action type and data
        // payload; the raw response goes to native code unparsed.
        params.putString("fields", "id, object, action_type, from, data");
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/apprequests",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        String resp = response.getRawResponse();
                        mInstance.checkAllPendingRequestsResponce(resp);
                    }
                }
        ).executeAsync();
    }

    private native void checkAllPendingRequestsResponce(String jsonDescription);

    public static void deleteAppRequest(String requestID) {
        // The request id becomes the Graph path, so "123" deletes "/123". No parameters are sent,
        // the outcome is ignored, and nothing is reported to native code.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + requestID,
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse graphResponse) {
                    }
                }
        ).executeAsync();
    }

    public static void sendInAppPurchaseEvent(float revenue, String currency) {
        // The float is widened to double before BigDecimal.valueOf, so 0.99f is logged as
        // 0.9900000095367432. Currency.getInstance throws IllegalArgumentException for a string
        // that is not a supported ISO 4217 code.
        mInstance.getAppEventsLogger().logPurchase(
                BigDecimal.valueOf(revenue),
                Currency.getInstance(currency));
    }

    public static BFacebook getInstance() {
        return mInstance;
    }
}
