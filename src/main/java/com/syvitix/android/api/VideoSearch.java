/*
 * Runs a video search through an execute script that also fetches the profiles of the result
 * videos' owners. The script's filters come from the arguments and from the stored safeSearch
 * preference. parse returns only the vector of VideoFile items, and invokeCallback hands it to
 * success unless the result is an ErrorResponse.
 */
package com.syvitix.android.api;

import android.preference.PreferenceManager;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.VKApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoSearch extends APIRequest {
    /**
     * Placeholders in order: query, offset, count, hd fragment, filter fragment, adult flag, photo
     * field.
     */
    private static final String CODE="var v=API.video.search({q:\"%s\",offset:%d,count:%d%s%s,adult:%d});"
            +"return {v:v,u:API.getProfiles({user_ids:v@.owner_id,fields:\"%s\"})};";
    /**
     * A subtitles value of 0 or below adds no filter, 1 adds filters:"short", and any other
     * positive value adds "long". For example, hd=true with subtitles=2 yields ",hd:1" followed by
     * ",filters:\"long\"".
     */
    public VideoSearch(String q, int offset, int count, boolean hd, int subtitles){
        super("execute");
        // An unset preference reads as true, which sends adult:0; only an explicit false sends
        // adult:1.
        boolean safeSearch=PreferenceManager.getDefaultSharedPreferences(VKApplication.context).getBoolean("safeSearch", true);
        // backslashes are escaped before quotes so the query stays inside the script's string literal
        param("code", String.format(Locale.US, CODE, q.replace("\\", "\\\\").replace("\"", "\\\""), offset, count, hd ? ",hd:1" : "", subtitles>0 ? ",filters:"+(subtitles==1 ? "\"short\"" : "\"long\"") : "", safeSearch ? 0 : 1, Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
    }

    @Override
    public Object parse(JSONObject r) {
        Vector<VideoFile> items;
        try{
            items=new Vector<>();
            JSONArrayWithCount wrapped=APIUtils.unwrapArray(r.getJSONObject("response"), "v");
            // A null wrapper leaves acarr null, so the result is an empty vector rather than null.
            JSONArray acarr=wrapped!=null ? wrapped.array : null;
            JSONArray users=r.getJSONObject("response").optJSONArray("u");
            // Both maps are keyed by owner profile id, holding full names and photo URLs
            // respectively.
            HashMap<Integer, String> uids=new HashMap<>();
            HashMap<Integer, String> purls=new HashMap<>();
            if(users!=null){
                for(int i=0;i<users.length();i++){
                    int uid=users.getJSONObject(i).getInt("id");
                    uids.put(uid, users.getJSONObject(i).getString("first_name")+" "+users.getJSONObject(i).getString("last_name"));
                    purls.put(uid, users.getJSONObject(i).getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
                }
            }
            if(acarr!=null){
                for(int i=0;i<acarr.length();i++){
                    JSONObject o=acarr.getJSONObject(i);
                    VideoFile vv=new VideoFile(o);
                    items.add(vv);
                }
            }
            return items;
        } catch(Exception x){
            // The null returned here still goes to success(null), because invokeCallback only
            // separates out ErrorResponse.
            Log.w("vk", x);
            return null;
        }
    }

    @Override
    public void invokeCallback(Object result) {
        if(callback!=null){
            if(result instanceof ErrorResponse)
                callback.fail(((ErrorResponse)result).errorCode, ((ErrorResponse)result).errorMessage);
            else
                callback.success((Vector<VideoFile>) result);
        }
    }

    public APIRequest setCallback(Callback callback){
        this.callback=callback;
        return this;
    }

    Callback callback;

    public interface Callback{
        void success(Vector<VideoFile> items);
        void fail(int ecode, String emsg);
    }
}
