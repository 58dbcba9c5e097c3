/*
 * Fetches, in one execute call, a video's tags, its like count and whether the current user liked
 * it. parse packs these into a four-slot array, and invokeCallback unpacks that array into typed
 * success arguments. A null from parse is turned into fail(-1, "Parse error").
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGetInfo extends APIRequest {
    /**
     * In the script, %1$d is the video id and %2$d is the owner id, which is why the constructor
     * passes vid before oid. Locale.US keeps the formatted digits plain ASCII.
     */
    private static final String CODE="return {t:API.video.getTags({video_id:%1$d,owner_id:%2$d}),l:API.likes.getList({type:\"video\",item_id:%1$d,owner_id:%2$d,count:1}).count,il:API.likes.isLiked({type:\"video\",item_id:%1$d,owner_id:%2$d})};";

    public VideoGetInfo(int oid, int vid){
        super("execute");
        param("code", String.format(Locale.US, CODE, vid, oid));
    }

    @Override
    public Object parse(JSONObject r) {
        ArrayList<UserProfile> tagged=new ArrayList<>();
        // Stays -1 unless one of the tags belongs to Global.uid. In that case it takes that tag's
        // tag_id.
        int tagID=-1;
        try{
            JSONArray arr=r.getJSONObject("response").getJSONArray("t");
            for(int i=0;i<arr.length();i++){
                UserProfile p=new UserProfile();
                JSONObject o=arr.getJSONObject(i);
                p.uid=o.getInt("id");
                p.fullName=o.getString("tagged_name");
                tagged.add(p);
                if(p.uid==Global.uid)
                    tagID=o.getInt("tag_id");
            }
            // The slots are ordered as tagged list, like count, liked flag, own tag id.
            // invokeCallback reads them back by these same indexes.
            return new Object[]{
                    tagged,
                    r.getJSONObject("response").getInt("l"),
                    r.getJSONObject("response").getJSONObject("il").getInt("liked"),
                    tagID
            };
        } catch(Exception x){

        }
        // Reached only when an exception was caught, for example a missing "t", "l" or "il".
        return null;
    }

    @Override
    public void invokeCallback(Object result) {
        if(callback!=null){
            if(result instanceof ErrorResponse)
                callback.fail(((ErrorResponse)result).errorCode, ((ErrorResponse)result).errorMessage);
            else if(result==null)
                callback.fail(-1, "Parse error");
            else {
                Object[] res = (Object[]) result;
                // The liked value becomes true only when it is exactly 1; 0 or any other number
                // gives false.
                callback.success((ArrayList<UserProfile>) res[0], (Integer) res[1], ((int) ((Integer) res[2])) == 1, (int) (Integer) res[3]);
            }
        }
    }

    public APIRequest setCallback(Callback callback){
        this.callback=callback;
        return this;
    }

    Callback callback;

    public interface Callback{
        void success(ArrayList<UserProfile> taggedFriends, int totalLikes, boolean iLike, int myTagID);
        void fail(int ecode, String emsg);
    }
}
