/*
 * Tells the server whether this side's camera is on for a call.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class VoipSetDevices extends APIRequest {
    public VoipSetDevices(int callID, int userID, boolean camera){
        super("voip.setDevices");
        // The boolean is sent as 1 or 0.
        param("camera", camera ? 1 : 0);
        param("call_id", callID);
        param("from_id", userID);
        // On success this handler calls only parse, which returns true without reading the body.
        // Failures go straight to callback.fail.
        handler(new APIHandler() {
            @Override
            public void success(JSONObject response) {
                parse(response);
            }

            @Override
            public void fail(int ecode, String emsg) {
                if(callback!=null)
                    callback.fail(ecode, emsg);
            }
        });
    }

    @Override
    public Object parse(JSONObject r) {
        return true;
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
