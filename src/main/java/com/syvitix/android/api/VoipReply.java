/*
 * Sends voip.reply for a call. parse extracts four strings from the response, and invokeCallback
 * passes them to success, or reports fail(-1, "Parse error") when any of them was missing.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class VoipReply extends APIRequest {
    public VoipReply(int callID, int userID){
        super("voip.reply");
        param("call_id", callID).param("from_id", userID);
    }

    @Override
    public Object parse(JSONObject r) {
        String[] result=null;
        try{
            JSONObject resp=r.getJSONObject("response");
            // Order is rtmp_server, near_stream, far_stream, hash, matching success's parameters
            // by index.
            result=new String[]{
                resp.getString("rtmp_server"),
                resp.getString("near_stream"),
                resp.getString("far_stream"),
                resp.getString("hash")
            };
            return result;
        } catch(Exception x){
            // A single missing field makes the whole result null.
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
                String[] res=(String[])result;
                callback.success(res[0], res[1], res[2], res[3]);
            }
        }
    }

    public APIRequest setCallback(Callback callback){
        this.callback=callback;
        return this;
    }

    Callback callback;

    public interface Callback{
        void success(String rtmpServer, String nearStream, String farStream, String hash);
        void fail(int ecode, String emsg);
    }
}
