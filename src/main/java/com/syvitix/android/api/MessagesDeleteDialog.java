/*
 * Asks the server to delete the whole conversation with one user and tells a Callback whether it
 * worked. parse always yields true, so only an ErrorResponse reaches fail, and every other result
 * calls success.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class MessagesDeleteDialog extends APIRequest {

    public MessagesDeleteDialog(int uid) {
        super("messages.deleteDialog");
        param("user_id", uid);
    }

    /**
     * Returns this, so the callback can be set in the same chained expression that builds the
     * request.
     */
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
