/*
 * Sends voip.hangup for a call with a reason code. Any non-error response reaches success(), since
 * parse does not read the body.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

public class VoipHangup extends APIRequest {
    /**
     * These are the values meant for the reason argument; the constructor sends them unchanged.
     */
    public static int REASON_USER_REPLIED=0,
            REASON_BUSY=1,
            REASON_TIMEOUT=2,
            REASON_USER_NOT_REPLIED=3,
            REASON_NETWORK_ERROR=-1;

    public VoipHangup(int callID, int userID, int reason){
        super("voip.hangup");
        param("call_id", callID);
        param("from_id", userID);
        // The reason is sent as its decimal string, so REASON_NETWORK_ERROR becomes "-1".
        param("reason", String.valueOf(reason));
        Log.d("vk", "r "+reason);
    }

    @Override
    public Object parse(JSONObject r) {
        try{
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
