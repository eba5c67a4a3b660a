/* Stand-in for the Facebook SDK's game request content (a sign-in service, not rebuilt). */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    public enum ActionType {
        SEND, ASKFOR
    }

    private final Builder mBuilder;

    /**
     * Keeps the builder itself, so setters called on it after build still change this content,
     * unlike the library, whose build copies the values into the content.
     */
    private GameRequestContent(Builder builder) {
        mBuilder = builder;
    }

    public String getTitle() {
        return mBuilder.mTitle;
    }

    public String getMessage() {
        return mBuilder.mMessage;
    }

    public String getData() {
        return mBuilder.mData;
    }

    public String getObjectId() {
        return mBuilder.mObjectId;
    }

    public List<String> getRecipients() {
        return mBuilder.mRecipients;
    }

    public ActionType getActionType() {
        return mBuilder.mActionType;
    }

    public static class Builder {
        private String mTitle;
        private String mMessage;
        private String mData;
        private String mObjectId;
        private List<String> mRecipients = new ArrayList<String>();
        private ActionType mActionType;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setData(String data) {
            mData = data;
            return this;
        }

        public Builder setObjectId(String objectId) {
            mObjectId = objectId;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            mRecipients = recipients;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            mActionType = actionType;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
