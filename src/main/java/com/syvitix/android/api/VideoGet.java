/*
 * Builds a video.get request for one owner's videos, turns the JSON reply into a total count plus
 * a vector of VideoFile objects, and hands them to a Callback. parse returns an Object array that
 * invokeCallback later unpacks by position, so the two must agree on its layout.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGet extends APIRequest {
    Callback callback;

    public VideoGet(int owner_id, int offset, int count, int album_id) {
        super("video.get");
        // A positive owner_id goes out as user_id and anything else as group_id with the sign
        // dropped: -42 becomes group_id 42, and 0 becomes group_id 0.
        param(owner_id > 0 ? "user_id" : "group_id", Math.abs(owner_id)).param("offset", offset).param("count", count).param("album_id", album_id);
        param("extended", 1);
    }

    public interface Callback {
        void success(int total, Vector<VideoFile> videos);

        void fail(int code, String msg);
    }

    public APIRequest setCallback(Callback cb) {
        callback = cb;
        return this;
    }

    public Object parse(JSONObject r) {
        try {
            Vector<VideoFile> files = new Vector<>();
            int total = 0;
            JSONArrayWithCount wrapped = APIUtils.unwrapArray(r, "response");
            JSONArray arr = wrapped != null ? wrapped.array : null;
            if (arr != null) {
                total = APIUtils.unwrapArray(r, "response").count;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    VideoFile file = new VideoFile(o);
                    files.add(file);
                }
            }
            // Slot 0 holds the total and slot 1 the files; when there is no array, they stay 0 and
            // empty.
            return new Object[]{total, files};
        } catch (Exception x) {
            Log.w("vk", x);
        }
        return null;
    }

    public void invokeCallback(Object result) {
        if (callback == null) return;
        if (result instanceof ErrorResponse) {
            ErrorResponse er = (ErrorResponse) result;
            callback.fail(er.errorCode, er.errorMessage);
        } else if (result == null) {
            callback.fail(-1, "Parse error");
        } else {
            Object[] res = (Object[]) result;
            callback.success((Integer) res[0], (Vector<VideoFile>) res[1]);
        }
    }
}
