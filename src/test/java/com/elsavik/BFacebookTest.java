/*
 * Exercises BFacebook's login, friend-list, game-request, pending-request and purchase-event paths
 * under Robolectric. Login and the request dialogs start activities for result on the game
 * activity. The answer helper takes the latest such intent, feeds a result back through
 * onActivityResult, then idles the looper so the bridge's callbacks land in calls. Graph data is
 * seeded with GraphRequest.putNode and setEdge before a request is made, and the current
 * AccessToken decides who is logged in. Every test starts with no token and a fresh BFacebook
 * initialization.
 */
package com.elsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;

import org.cocos2dx.cpp.GameTest;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;

public class BFacebookTest extends GameTest {
    @Before
    public void initFacebook() {
        // Clearing the token before init stops a login left by an earlier test from making
        // facebookInit report a user.
        AccessToken.setCurrentAccessToken(null);
        BFacebook.initializeFacebook();
        BFacebook.facebookInit();
    }

    private static void logIn(String userId) {
        // The token expires one hour from now, so it stays valid for the whole test.
        AccessToken.setCurrentAccessToken(new AccessToken(userId, new Date(System.currentTimeMillis() + 3600000)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen started last answers through the activity's onActivityResult. */
    private Intent answer(int resultCode, String key, String value) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // A null key sends an empty result intent. This is used for plain cancels and for
        // successes that carry no extras.
        Intent data = key == null ? new Intent() : new Intent().putExtra(key, value);
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        // Callbacks that follow the result are posted to the main looper, so the helper idles
        // before returning.
        idle();
        return screen.intent;
    }

    @Test
    public void facebookInitReportsAValidToken() {
        // The setup's facebookInit ran without a token and reported nothing. With a valid token,
        // it reports the user with an empty error.
        assertTrue(calls.isEmpty());
        logIn("u1");
        BFacebook.facebookInit();
        assertEquals(Collections.singletonList("loginCallback(u1, )"), calls);
    }

    @Test
    public void loginReportsTheUserCancelOrError() {
        BFacebook.facebookLogin(30);
        // A successful login result carrying a user id reports that id with an empty error. The
        // user then counts as logged in until logout resets the id to the empty string.
        assertEquals(LoginManager.ACTION_LOGIN, answer(Activity.RESULT_OK, LoginManager.EXTRA_USER_ID, "u1").getAction());
        assertEquals(Collections.singletonList("loginCallback(u1, )"), calls);
        assertTrue(BFacebook.facebookIsLoggedIn());
        assertEquals("u1", BFacebook.getFBUserID());
        BFacebook.facebookLogout();
        assertFalse(BFacebook.facebookIsLoggedIn());
        assertEquals("", BFacebook.getFBUserID());

        BFacebook.facebookLogin(30);
        answer(Activity.RESULT_CANCELED, null, null);
        BFacebook.facebookLogin(30);
        answer(Activity.RESULT_OK, LoginManager.EXTRA_ERROR, "boom");
        // A cancel is reported with the error "canceled" and an error extra with its own message,
        // both with an empty user id. subList skips the earlier successful login.
        assertEquals(Arrays.asList("loginCallback(, canceled)", "loginCallback(, boom)"), calls.subList(1, 3));
    }

    @Test
    public void aFailedProfileRequestAfterLoginIsReportedAsAnError() {
        BFacebook.facebookLogin(30);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "u1"));
        // The token is revoked before the profile request is answered.
        ReflectionHelpers.setField(AccessToken.getCurrentAccessToken(), "mExpires", new Date(0));
        // Idling now runs the profile request against the expired token. Its error text is what
        // reaches the game, and no user id is reported.
        idle();
        assertEquals(Collections.singletonList("loginCallback(, An active access token must be used)"), calls);
    }

    @Test
    public void anExpiredTokenCountsAsLoggedOut() {
        // The token expired one millisecond ago, so facebookInit treats the user as logged out and
        // reports nothing.
        AccessToken.setCurrentAccessToken(new AccessToken("u1", new Date(System.currentTimeMillis() - 1)));
        BFacebook.facebookInit();
        assertFalse(BFacebook.facebookIsLoggedIn());
        assertEquals("", BFacebook.getFBUserID());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void friendListsComeFromTheGraph() throws Exception {
        // Ann and Cy have a picture and Bob does not. The expected JSON shows that the app-friend
        // list leaves the picture out, while the invitable list keeps it.
        GraphRequest.putNode(new JSONObject().put("id", "u2").put("name", "Ann").put("picture", "p2"));
        GraphRequest.putNode(new JSONObject().put("id", "u3").put("name", "Bob"));
        GraphRequest.putNode(new JSONObject().put("id", "i1").put("name", "Cy").put("picture", "p1"));
        GraphRequest.setEdge("u1", "friends", "u2", "u3");
        GraphRequest.setEdge("u1", "invitable_friends", "i1");
        logIn("u1");
        BFacebook.loadAppFriendList();
        BFacebook.loadInvitableFriendList();
        idle();
        assertEquals(Arrays.asList(
                "loadAppFriendListResponce({\"data\":[{\"id\":\"u2\",\"name\":\"Ann\"},{\"id\":\"u3\",\"name\":\"Bob\"}]})",
                "loadInvitableFriendListResponce({\"data\":[{\"id\":\"i1\",\"name\":\"Cy\",\"picture\":\"p1\"}]})"), calls);
    }

    @Test
    public void gameRequestsGoToTheirRecipients() {
        // The recipients string "u2,u3" is split at the comma into a two-entry recipients list.
        // The action type, ASKFOR or SEND, depends on which method is called.
        BFacebook.askForItemFromFriends("obj", "T", "M", "payload", "u2,u3");
        Intent request = answer(Activity.RESULT_OK, null, null);
        assertEquals(Arrays.asList("u2", "u3"), request.getStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS));
        assertEquals("ASKFOR", request.getStringExtra(GameRequestDialog.EXTRA_ACTION_TYPE));
        assertEquals("obj", request.getStringExtra(GameRequestDialog.EXTRA_OBJECT_ID));

        BFacebook.askForItemFromFriends("obj", "T", "M", "payload", "u2,u3");
        answer(Activity.RESULT_CANCELED, null, null);
        BFacebook.sendPresentToFriend("obj", "T", "M", "payload", "u2");
        // An OK result carrying an error extra counts as an error, not as completion. Both request
        // kinds report through the same sendPresentToFriend callbacks: completed, canceled and
        // error, in that order.
        request = answer(Activity.RESULT_OK, GameRequestDialog.EXTRA_ERROR, "boom");
        assertEquals(Collections.singletonList("u2"), request.getStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS));
        assertEquals("SEND", request.getStringExtra(GameRequestDialog.EXTRA_ACTION_TYPE));
        assertEquals(Arrays.asList("sendPresentToFriendCompleted()", "sendPresentToFriendCanceled()", "sendPresentToFriendError()"), calls);
    }

    @Test
    public void pendingRequestsAreListedAndDeleted() throws Exception {
        GraphRequest.putNode(new JSONObject().put("id", "r1").put("object", "obj").put("action_type", "ASKFOR").put("from", "u2").put("data", "x"));
        GraphRequest.setEdge("u1", "apprequests", "r1");
        logIn("u1");
        BFacebook.checkAllPendingRequests();
        idle();
        // The pending request is listed with every seeded field, in the order they were put.
        assertEquals("checkAllPendingRequestsResponce({\"data\":[{\"id\":\"r1\",\"object\":\"obj\",\"action_type\":\"ASKFOR\",\"from\":\"u2\",\"data\":\"x\"}]})", calls.get(0));
        // After r1 is deleted, the same query returns an empty data array.
        BFacebook.deleteAppRequest("r1");
        BFacebook.checkAllPendingRequests();
        idle();
        assertEquals("checkAllPendingRequestsResponce({\"data\":[]})", calls.get(1));
    }

    @Test
    public void purchaseEventsAreLogged() {
        // The logged purchases list is static, so it is cleared first to drop entries from earlier
        // tests.
        List<Object[]> purchases = ReflectionHelpers.getStaticField(AppEventsLogger.class, "sPurchases");
        purchases.clear();
        BFacebook.sendInAppPurchaseEvent(0.99f, "USD");
        assertEquals(1, purchases.size());
        // The float 0.99f is widened to double before BigDecimal.valueOf, so the expected amount
        // carries the float's binary rounding rather than exactly 0.99.
        assertEquals(BigDecimal.valueOf((double) 0.99f), purchases.get(0)[0]);
        assertEquals(Currency.getInstance("USD"), purchases.get(0)[1]);
        try {
            // An invalid currency code must throw IllegalArgumentException before any purchase is
            // logged, so the count stays at 1.
            BFacebook.sendInAppPurchaseEvent(1f, "XX1");
            throw new AssertionError("no IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            assertEquals(1, purchases.size());
        }
    }
}
