/*
 * Robolectric shadow that turns every callback Utils makes into the game into an entry in the
 * GameTest.call log. These include hashes, download progress and results, post request results,
 * connectivity changes, delayed runnables and push-notification actions. UtilsTest waits for or
 * asserts these entries. It matches on the listener, id and error-code arguments they carry, so
 * one download or request can be told from another.
 */
package com.obvovel.gcs;

import static org.cocos2dx.cpp.GameTest.call;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what com.obvovel.gcs.Utils hands to the game. */
@Implements(Utils.class)
public class ShadowUtils {
    @Implementation protected static void Init() {call("Init");}
    @Implementation protected static void OnCalculatedHash(int index, String hash) {call("OnCalculatedHash", index, hash);}
    /**
     * listener is the first argument given to DownloadFile and id is the number DownloadFile
     * returned. Together they identify one download's result.
     */
    @Implementation protected static void OnFail(long listener, int id, int errorCode) {call("OnFail", listener, id, errorCode);}
    @Implementation protected static void OnRegisterProgress(long listener, int id, long progress, long total) {call("OnRegisterProgress", listener, id, progress, total);}
    @Implementation protected static void OnFinish(long listener, int id) {call("OnFinish", listener, id);}
    @Implementation protected static void OnRunnable() {call("OnRunnable");}
    /**
     * request is the first argument given to PostRequest, so overlapping requests can be told
     * apart.
     */
    @Implementation protected static void OnRequestSuccess(long request, String response, String hash) {call("OnRequestSuccess", request, response, hash);}
    @Implementation protected static void OnRequestFail(long request, String error, int errorCode) {call("OnRequestFail", request, error, errorCode);}
    @Implementation protected static void OnInternetConnectionCheck(boolean hasInternet) {call("OnInternetConnectionCheck", hasInternet);}
    @Implementation protected static void OnInternetConnected() {call("OnInternetConnected");}
    @Implementation protected static void OnInternetDisconnected() {call("OnInternetDisconnected");}
    @Implementation protected static void OnPushNotificationAction(String message, String action) {call("OnPushNotificationAction", message, action);}
}
