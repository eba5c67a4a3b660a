/*
 * Robolectric shadow that routes BFacebook's results into GameTest.call, so BFacebookTest can
 * assert them as logged strings. The results cover login, friend lists, game-request outcomes and
 * pending requests.
 */
package com.elsavik;

import static org.cocos2dx.cpp.GameTest.call;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what com.elsavik.BFacebook hands to the game. */
@Implements(BFacebook.class)
public class ShadowBFacebook {
    /**
     * Only loginCallback is static. The rest are instance methods, replaced on whichever BFacebook
     * instance the bridge calls them on.
     */
    @Implementation protected static void loginCallback(String userId, String error) {call("loginCallback", userId, error);}
    @Implementation protected void loadAppFriendListResponce(String json) {call("loadAppFriendListResponce", json);}
    @Implementation protected void loadInvitableFriendListResponce(String json) {call("loadInvitableFriendListResponce", json);}
    @Implementation protected void sendPresentToFriendCompleted() {call("sendPresentToFriendCompleted");}
    @Implementation protected void sendPresentToFriendCanceled() {call("sendPresentToFriendCanceled");}
    @Implementation protected void sendPresentToFriendError() {call("sendPresentToFriendError");}
    @Implementation protected void checkAllPendingRequestsResponce(String json) {call("checkAllPendingRequestsResponce", json);}
}
