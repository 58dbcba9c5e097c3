/*
 * Sends voip.received for a call and sender. Every non-error response reaches success().
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class VoipReceived extends APIRequest {
    public VoipReceived(int callID, int userID){
        super("voip.received");
        // param returns the request, which lets the two parameters be chained.
        param("call_id", callID).param("from_id", userID);
    }

    @Override
    public Object parse(JSONObject r) {
        try{
            // The body is not inspected; any non-error response counts as success.
            return true;
        } catch(Exception x){
            return null;
        }
    }

    @Override
    public void invokeCallback(Object result) {
        if(callback!=null){
            if(result instanceof ErrorResponse)
                callback.fail(((ErrorResponse)result).errorCode, ((ErrorResponse)result).errorMessage);
            else
                callback.success();
        }
    }

    public APIRequest setCallback(Callback callback){
        this.callback=callback;
        return this;
    }

    Callback callback;

    public interface Callback{
        void success();
        void fail(int ecode, String emsg);
    }
}
