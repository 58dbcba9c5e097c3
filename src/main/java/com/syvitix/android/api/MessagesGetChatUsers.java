/*
 * Fetches a group chat's member list, admin id and title through messages.getChat, turning each
 * member into a UserProfile. The constructor and parse both use Global.displayDensity to pick
 * photo_medium_rec above density 1 and photo_rec otherwise, so parse reads back the photo field
 * that was requested. parse packs its results into a positional Object array, and invokeCallback
 * unpacks it for Callback.success. A failed parse returns null, which invokeCallback turns into
 * fail(-1, "Parse error").
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesGetChatUsers extends APIRequest {

    public MessagesGetChatUsers(int id) {
        super("messages.getChat");
        param("chat_id", id).param("fields", "online,first_name,last_name,sex," + (Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec"));
    }

    public APIRequest setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    Callback callback;

    public Object parse(JSONObject r) {
        try {
            Vector<UserProfile> users = new Vector<UserProfile>();
            // getJSONArray throws rather than returning null when users is missing, so that case
            // goes to the catch and yields null.
            JSONArray resp = r.getJSONObject("response").getJSONArray("users");
            if (resp != null) {
                for (int i = 0; i < resp.length(); i++) {
                    JSONObject u = resp.getJSONObject(i);
                    UserProfile p = new UserProfile();
                    p.firstName = u.getString("first_name");
                    p.lastName = u.getString("last_name");
                    p.fullName = p.firstName + " " + p.lastName;
                    p.photo = u.getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec");
                    p.uid = u.getInt("id");
                    p.online = Global.getUserOnlineStatus(u);
                    // optInt gives 0 when sex is absent, so f is true only when sex is 1.
                    p.f = u.optInt("sex") == 1;
                    users.add(p);
                }
            }
            // The order is count, users, admin_id, title, and invokeCallback casts by index, so
            // the two must change together. With 3 members, ra[0] is 3.
            return new Object[]{users.size(), users, r.getJSONObject("response").getInt("admin_id"), r.getJSONObject("response").getString("title")};
        } catch (Exception x) {
            Log.w("vk", x);
        }
        return null;
    }

    public void invokeCallback(Object resp) {
        if (callback != null) {
            if (resp instanceof ErrorResponse) {
                callback.fail(((ErrorResponse) resp).errorCode, ((ErrorResponse) resp).errorMessage);
            } else if (resp == null) {
                callback.fail(-1, "Parse error");
            } else {
                Object[] ra = (Object[]) resp;
                callback.success((int) ((Integer) ra[0]), (Vector<UserProfile>) ra[1], (int) ((Integer) ra[2]), (String) ra[3]);
            }
        }
    }

    public interface Callback {
        void success(int total, Vector<UserProfile> users, int admin, String title);
        void fail(int errorCode, String errorMessage);
    }
}
