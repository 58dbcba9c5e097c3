/*
 * Renames a group chat by sending its id and new title as messages.editChat, then routes the
 * outcome to a Callback. An ErrorResponse gives fail with its code and message, and anything else
 * gives success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class MessagesEditChat extends APIRequest {

    public MessagesEditChat(int id, String title) {
        super("messages.editChat");
        param("chat_id", id).param("title", title);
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
     * With no callback set, the result is dropped without notice; a null response counts as
     * success, the same as true.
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
