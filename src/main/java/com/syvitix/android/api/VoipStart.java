/*
 * Starts a call to a user. A success response goes to parse, which reads the call id and near
 * stream, and a failure is passed directly to callback.fail. invokeCallback unpacks the same
 * two-slot array into success(id, nearStream).
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class VoipStart extends APIRequest {
    public VoipStart(int user){
        super("voip.start");
        param("user_id", user);
        // The handler discards parse's return value; only the failure branch reaches the callback
        // from here.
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
        Object[] result=null;
        try{
            JSONObject resp=r.getJSONObject("response");
            // Slot 0 holds the id as an Integer and slot 1 the near stream, in the order
            // invokeCallback casts them.
            result= new Object[]{
                    resp.getInt("id"),
                    resp.getString("near_stream")
            };
            return result;
        } catch(Exception x){
            // A missing "id" or "near_stream" gives null, which invokeCallback reports as "Parse
            // error".
            return null;
        }
    }

    @Override
    public void invokeCallback(Object result) {
        if(callback!=null){
            if(result instanceof ErrorResponse)
                callback.fail(((ErrorResponse)result).errorCode, ((ErrorResponse)result).errorMessage);
            else if(result==null)
                callback.fail(-1, "Parse error");
            else{
                Object[] res=(Object[])result;
                callback.success((Integer)res[0], (String)res[1]);
            }
        }
    }

    public APIRequest setCallback(Callback callback){
        this.callback=callback;
        return this;
    }

    Callback callback;

    public interface Callback{
        void success(int id, String nearStream);
        void fail(int ecode, String emsg);
    }
}
