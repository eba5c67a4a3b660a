/*
 * Stand-in for the Facebook SDK's game request dialog (a sign-in service, not rebuilt; no UI). The
 * request screen is started for a result with the request in its extras; its answer comes back
 * through the activity's onActivityResult into the CallbackManager: RESULT_OK is a success,
 * RESULT_OK with EXTRA_ERROR an error, anything else a cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;

public class GameRequestDialog {
    public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_OBJECT_ID = "object_id";
    public static final String EXTRA_RECIPIENTS = "recipients";
    public static final String EXTRA_ACTION_TYPE = "action_type";
    public static final String EXTRA_ERROR = "error";
    public static final int REQUEST_CODE = 0xFB02;

    public static class Result {
    }

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data != null && data.hasExtra(EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else {
                    callback.onSuccess(new Result());
                }
            }
        });
    }

    public boolean canShow(GameRequestContent content) {
        return true;
    }

    public static void show(Activity activity, GameRequestContent content) {
        Intent intent = new Intent(ACTION_GAME_REQUEST);
        intent.putExtra(EXTRA_TITLE, content.getTitle());
        intent.putExtra(EXTRA_MESSAGE, content.getMessage());
        intent.putExtra(EXTRA_DATA, content.getData());
        intent.putExtra(EXTRA_OBJECT_ID, content.getObjectId());
        intent.putStringArrayListExtra(EXTRA_RECIPIENTS, new ArrayList<String>(content.getRecipients()));
        intent.putExtra(EXTRA_ACTION_TYPE, content.getActionType().name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
