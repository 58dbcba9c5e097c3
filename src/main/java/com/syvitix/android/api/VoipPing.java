/*
 * Polls an ongoing call for events. parse itself walks the response array and fires onReceived,
 * onReply, onHangup or onCamera for each recognised custom code, then success(). invokeCallback is
 * left to report only an ErrorResponse.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoipPing extends APIRequest {
    public VoipPing(int callID){
        super("voip.ping");
        param("call_id", callID);
    }

    // Dispatches the call events in the response to the callback while parsing
    @Override
    public Object parse(JSONObject r) {
        try{
            JSONArray arr=r.getJSONArray("response");
            for(int i=0;i<arr.length();i++){
                JSONObject item=arr.getJSONObject(i);
                // Items without a "custom" object are skipped silently.
                if(item.has("custom")){
                    // optString gives "" when "code" is absent, and that falls through to the
                    // unknown-event log.
                    String code=item.getJSONObject("custom").optString("code");
                    if("received".equals(code)){
                        if(callback!=null)
                            callback.onReceived();
                    }else if("reply".equals(code)){
                        if(callback!=null)
                            callback.onReply(item.getJSONObject("custom").optString("stream"));
                    }else if("hangup".equals(code)){
                        if(callback!=null)
                            callback.onHangup();
                    }else if("camera".equals(code)){
                        // optInt gives 0 when "available" is missing, so only an explicit 1
                        // reports the camera as available.
                        if(callback!=null)
                            callback.onCamera(item.getJSONObject("custom").optInt("available")==1);
                    }else if("replied".equals(code)){
                        // "replied" reuses onReply with a null stream, while "reply" passes the
                        // "stream" value.
                        if(callback!=null)
                            callback.onReply(null);
                    }else{
                        Log.e("vk", "Unknown event: "+code);
                    }
                }
            }
            // success() fires once, after all events, and only if no exception interrupted the
            // loop.
            if(callback!=null)
                callback.success();
            return r;
        } catch(Exception x){
            // If an item fails to parse, the events before it have already been delivered, but
            // success() is not called.
            return r;
        }
    }

    // Events and success go out from parse; only a failed ping is left for here.
    @Override
    public void invokeCallback(Object result) {
        if(callback!=null && result instanceof ErrorResponse)
            callback.fail(((ErrorResponse)result).errorCode, ((ErrorResponse)result).errorMessage);
    }

    public APIRequest setCallback(Callback callback){
        this.callback=callback;
        return this;
    }

    Callback callback;

    public interface Callback{
        void onReceived();
        void onCamera(boolean available);
        void onReply(String nearStream);
        void onHangup();
        void success();
        void fail(int ecode, String emsg);
    }
}
