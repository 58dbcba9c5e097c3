/*
 * Removes one user from a group chat by sending both ids as messages.removeChatUser, and reports
 * to an optional Callback. An ErrorResponse maps to fail with its code and message, and any other
 * result maps to success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class MessagesRemoveChatUser extends APIRequest {

    public MessagesRemoveChatUser(int chatID, int uid) {
        super("messages.removeChatUser");
        param("chat_id", chatID).param("user_id", uid);
    }

    public APIRequest setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    Callback callback;

    public Object parse(JSONObject response) {
        try {
            return true;
        } catch (Exception x) {
        }
        return null;
    }

    /**
     * Nothing happens when no callback was set, so a caller that needs the outcome must call
     * setCallback before invokeCallback runs.
     */
    public void invokeCallback(Object resp) {
        if (callback != null) {
            if (resp instanceof ErrorResponse) {
                callback.fail(((ErrorResponse) resp).errorCode, ((ErrorResponse) resp).errorMessage);
            } else {
                callback.success();
            }
        }
    }

    public interface Callback {
        void success();
        void fail(int errorCode, String errorMessage);
    }
}
