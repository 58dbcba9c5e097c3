package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONObject;

/**
 * Requests the server and two parameter strings needed to set up calls.
 */
public class VoipInit extends APIRequest {
    public VoipInit(){
        super("voip.init");

        // The constructor installs this handler. A successful JSON response goes straight to
        // parse, whose return value is dropped on this path, and a failure goes directly to
        // callback.fail.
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
        String[] result=null;
        try{
            JSONObject resp=r.getJSONObject("response");
            // Order is server, params[0], params[1], matching success(server, key1, key2) in
            // invokeCallback.
            result= new String[]{
                    resp.getString("server"),
                    resp.getJSONArray("params").getString(0),
                    resp.getJSONArray("params").getString(1)
            };
            return result;
        } catch(Exception x){
            // A missing "server" or a params array shorter than two is logged and yields null,
            // which invokeCallback reports as "Parse error".
            Log.w("vk", x);
            result=null;
        }
        return result;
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
                callback.success(res[0], res[1], res[2]);
            }
        }
    }

    public APIRequest setCallback(Callback callback){
        this.callback=callback;
        return this;
    }

    Callback callback;

    public interface Callback{
        void success(String server, String key1, String key2);
        void fail(int ecode, String emsg);
    }
}
