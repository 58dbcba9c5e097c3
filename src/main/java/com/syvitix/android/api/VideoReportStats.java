/*
 * Reports a playback statistic for one video. Nothing in the response body is read: every
 * non-error result reaches success().
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class VideoReportStats extends APIRequest {
    public VideoReportStats(int oid, int vid, int quality, boolean start){
        // A start event calls video.playStarted and any other call goes to video.incViewCounter,
        // with the same four parameters in both cases.
        super(start ? "video.playStarted" : "video.incViewCounter");
        param("video_id", vid);
        param("owner_id", oid);
        param("act", "android_app_play");
        param("quality", quality);
    }

    @Override
    public Object parse(JSONObject r) {
        try{
            // The body is ignored, so any response that is not an error counts as success.
            return Boolean.TRUE;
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
