/*
 * Builds a video.getAlbums request for an owner, capped at 100 albums, and maps each JSON item to
 * a VideoAlbum holding only its id and title before passing the list to a Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGetAlbums extends APIRequest {
    Callback callback;

    public VideoGetAlbums(int owner_id) {
        super("video.getAlbums");
        param("owner_id", owner_id).param("count", 100);
    }

    public interface Callback {
        void success(List<VideoAlbum> videos);

        void fail(int errCode, String msg);
    }

    public APIRequest setCallback(Callback cb) {
        callback = cb;
        return this;
    }

    public Object parse(JSONObject root) {
        Vector<VideoAlbum> res;
        try {
            res = new Vector<>();
            JSONArrayWithCount wrapped = APIUtils.unwrapArray(root, "response");
            JSONArray arr = wrapped != null ? wrapped.array : null;
            // An absent response array yields an empty list rather than null.
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    VideoAlbum a = new VideoAlbum();
                    // Both keys are required: a missing one throws and discards every album parsed
                    // so far.
                    a.id = o.getInt("album_id");
                    a.title = o.getString("title");
                    res.add(a);
                }
            }
        } catch (Exception x) {
            // malformed response yields no result
            res = null;
        }
        return res;
    }

    public void invokeCallback(Object res) {
        if (callback == null) return;
        if (res instanceof ErrorResponse) {
            ErrorResponse er = (ErrorResponse) res;
            callback.fail(er.errorCode, er.errorMessage);
        } else {
            // Anything that is not an ErrorResponse, including a null from parse, goes to success
            // unchecked.
            callback.success((List<VideoAlbum>) res);
        }
    }
}
