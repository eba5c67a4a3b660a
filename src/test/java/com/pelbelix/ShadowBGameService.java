/*
 * Replaces the three BGameService callbacks to the game with recorders: under Robolectric, each
 * call is written into GameTest.calls as its name and arguments, which is what the pelbelix tests
 * assert on.
 */
package com.pelbelix;

import static org.cocos2dx.cpp.GameTest.call;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what com.pelbelix.BGameService hands to the game. */
@Implements(BGameService.class)
public class ShadowBGameService {
    @Implementation protected static void authRespondWithAccessToken(boolean success, String userId, String token, String message) {call("authRespondWithAccessToken", success, userId, token, message);}
    @Implementation protected static void authRespond(boolean success, String userId, String token, String message) {call("authRespond", success, userId, token, message);}
    @Implementation protected static void checkAppVersionsCallback(String playStoreVersion, String currentVersion) {call("checkAppVersionsCallback", playStoreVersion, currentVersion);}
}
