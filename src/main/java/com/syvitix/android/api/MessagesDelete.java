/*
 * Builds a messages.delete request from a list of message ids and reports the outcome through a
 * Callback. The response body is never read, so invokeCallback treats anything that is not an
 * ErrorResponse as success.
 */
package com.syvitix.android.api;

import android.text.TextUtils;

import com.syvitix.android.APIRequest;

import java.util.List;

import org.json.JSONObject;

public class MessagesDelete extends APIRequest {

    /**
     * The ids are sent as one comma-joined string, so [5, 9, 12] becomes "5,9,12".
     */
    public MessagesDelete(List<Integer> messageIds) {
        super("messages.delete");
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
