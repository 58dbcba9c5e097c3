/*
 * Builds a video.get request for one video named by owner and video id, with an optional access
 * key, and turns the first item of the response array into a VideoFile. parse produces the result
 * object, and invokeCallback routes it: an ErrorResponse goes to fail, and anything else goes to
 * success, null included.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGetById extends APIRequest {
    public VideoGetById(int oid, int vid, String accessKey){
        super("video.get");
        // Owner and video ids are joined with an underscore, so owner -5 and video 42 give
        // "-5_42".
        param("videos", oid+"_"+vid);
        if(accessKey!=null)
        	param("access_key", accessKey);
    }

    @Override
    public Object parse(JSONObject r) {
        VideoFile file=null;
        try{
            JSONArray acarr=APIUtils.unwrapArray(r, "response").array;
            // An empty response array (or a parse failure) gives null, which reaches success() as
            // a null video: the caller's "not found".
            if(acarr.length()>0){
                JSONObject o=acarr.getJSONObject(0);
                file= new VideoFile(o);
            }
        } catch(Exception x){
            Log.w("vk", x);
            return null;
        }
        return file;
    }

    @Override
    public void invokeCallback(Object result) {
        if(callback!=null){
            if(result instanceof ErrorResponse)
                callback.fail(((ErrorResponse)result).errorCode, ((ErrorResponse)result).errorMessage);
            else
                callback.success((VideoFile)result);
        }
    }

    public APIRequest setCallback(Callback callback){
        this.callback=callback;
        return this;
    }

    Callback callback;

    public interface Callback{
        void success(VideoFile video);
        void fail(int ecode, String emsg);
    }
}
