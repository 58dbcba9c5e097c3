/*
 * Holds one document attachment, built either from an API JSON object or from a Parcel, and
 * written back to a Parcel so it can pass between Android components. The Parcel constructor and
 * writeToParcel must handle the seven fields in the same order, three ints then four strings, and
 * CREATOR links both to the platform.
 */
package com.syvitix.android.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitix.android.Log;
import com.syvitix.android.R;
import com.syvitix.android.VKApplication;

import org.json.JSONObject;

public class Document implements Parcelable {
    public int did, oid, size;
    public String url, title, ext, thumb;

    public Document(){};

    public Document(JSONObject doc){
        try{
            // Reads "id", falls back to "did" when "id" is absent, and ends at 0 when both are
            // missing.
            did=doc.optInt("id", doc.optInt("did"));
            oid=doc.getInt("owner_id");
            title=doc.getString("title");
            size=doc.getInt("size");
            ext=doc.getString("ext");
            url=doc.getString("url");
            // A missing preview key leaves thumb null rather than empty.
            thumb=doc.optString("photo_130", doc.optString("thumb", null));
            // For gift documents the url becomes the preview image and the title becomes a
            // localized string, so url is null afterwards.
            if(doc.has("gift")){
                thumb=url;
                url=null;
                title=VKApplication.context.getResources().getString(R.string.gift);
            }
        }catch(Exception x){
            Log.w("vk", "Error parsing doc", x);
        }
    }

    public Document(Parcel p) {
        did=p.readInt();
        oid=p.readInt();
        size=p.readInt();
        url=p.readString();
        title=p.readString();
        ext=p.readString();
        thumb=p.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(did);
        dest.writeInt(oid);
        dest.writeInt(size);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(ext);
        dest.writeString(thumb);
    }

    public static final Creator<Document> CREATOR=new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel source) {
            return new Document(source);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };
}
