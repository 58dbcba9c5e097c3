/*
 * Loads one page of a user's videos through an execute script that also returns the profiles of
 * the videos' owners. parse builds VideoFile objects from the "v" part together with the count
 * carried alongside it. It returns them as {count, items}, and invokeCallback splits that pair
 * into success(count, items). A null from parse becomes fail(-1, "Parse error").
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGetUserVideos extends APIRequest {
    /**
     * v@.owner_id collects the owner_id of every returned video, so the profiles come back in the
     * same round trip.
     */
    private static final String CODE="var v=API.video.getUserVideos({user_id:%d,offset:%d,count:%d});"
            +"return {v:v,u:API.getProfiles({user_ids:v@.owner_id,fields:\"%s\"})};";

    public VideoGetUserVideos(int uid, int offset, int count){
        super("execute");
        // The format arguments fill the placeholders in order: uid, offset, count, then the photo
        // field name. A displayDensity above 1 selects photo_medium_rec.
        param("code", String.format(Locale.US, CODE, uid, offset, count, Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
    }

    @Override
    public Object parse(JSONObject r) {
        Vector<VideoFile> items;
        try{
            items=new Vector<>();
            JSONArrayWithCount wrapped=APIUtils.unwrapArray(r.getJSONObject("response"), "v");
            // When unwrapArray yields null, acarr stays null, and the result becomes count 0 with
            // an empty vector.
            JSONArray acarr=wrapped!=null ? wrapped.array : null;
            JSONArray users=r.getJSONObject("response").optJSONArray("u");
            // Both maps are keyed by profile id: uids holds "first last" names and purls holds
            // photo URLs.
            HashMap<Integer, String> uids=new HashMap<>();
            HashMap<Integer, String> purls=new HashMap<>();
            if(users!=null){
                for(int i=0;i<users.length();i++){
                    int uid=users.getJSONObject(i).getInt("id");
                    uids.put(uid, users.getJSONObject(i).getString("first_name")+" "+users.getJSONObject(i).getString("last_name"));
                    purls.put(uid, users.getJSONObject(i).getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
                }
            }
            int count=0;
            if(acarr!=null){
                // count is the number carried with the wrapped array, which is separate from how
                // many items this page parsed.
                count=APIUtils.unwrapArray(r.getJSONObject("response"), "v").count;
                for(int i=0;i<acarr.length();i++){
                    JSONObject o=acarr.getJSONObject(i);
                    VideoFile vv=new VideoFile(o);
                    items.add(vv);
                }
            }
            return new Object[]{count, items};
        } catch(Exception x){
            // Any JSON exception is logged and turned into null.
            Log.w("vk", x);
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
            else
                callback.success((int)(Integer)((Object[]) result)[0], (Vector<VideoFile>)((Object[]) result)[1]);
        }
    }

    public APIRequest setCallback(Callback callback){
        this.callback=callback;
        return this;
    }

    Callback callback;

    public interface Callback{
        void success(int count, Vector<VideoFile> items);
        void fail(int ecode, String emsg);
    }
}
