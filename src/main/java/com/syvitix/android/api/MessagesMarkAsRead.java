/*
 * Marks a list of messages as read with one messages.markAsRead call and reports back through a
 * Callback. The reply body is not inspected, so success fires for every result except an
 * ErrorResponse, which passes its code and message to fail.
 */
package com.syvitix.android.api;

import android.text.TextUtils;

import com.syvitix.android.APIRequest;

import java.util.List;

import org.json.JSONObject;

public class MessagesMarkAsRead extends APIRequest {

    /**
     * The ids are joined with commas, so [7, 8] is sent as "7,8".
     */
    public MessagesMarkAsRead(List<Integer> messageIds) {
        super("messages.markAsRead");
        param("message_ids", TextUtils.join(",", messageIds));
    }

    public APIRequest setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    Callback callback;

    public Object parse(JSONObject response) {
        return true;
    }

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
