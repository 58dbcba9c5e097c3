/*
 * Holds a sticker as an id, a list of image URL strings and a pixel width and height. It shows the
 * sticker at half of the Global.scale size, with Global.scale(8) extra height; the custom measure
 * and the flow layout params use the same formula so they agree. It can be written to a data
 * stream or to a Parcel and rebuilt from the Parcel.
 */
package com.syvitix.android;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.syvitix.android.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

public class StickerAttachment extends Attachment {
    public int id;
    public int width, height;
    public String[] images;

    /**
     * Leaves images null and the numbers at zero until a caller sets them.
     */
    public StickerAttachment(){}
    public StickerAttachment(int _id, String[] _images, int w, int h){
        id=_id;
        images=_images;
        width=w;
        height=h;
    }

    public int describeContents() {
        return 0;
    }

    public View getFullView(Context context) {
        ImageView v=new ImageView(context){
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Measure specs are ignored, so the view always takes this fixed size whatever the
                // parent offers.
                setMeasuredDimension(Global.scale(width)/2, Global.scale(height)/2+Global.scale(8));
            }
        };
        v.setScaleType(ImageView.ScaleType.FIT_START);
        return v;
    }

    public View getViewForList(Context context, View thisView) {
        return getFullView(context);
    }

    public FlowLayout.LayoutParams getViewLayoutParams() {
        FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams();
        lp.width=Global.scale(width)/2;
        lp.height=Global.scale(height)/2+Global.scale(8);
        return lp;
    }

    public void serialize(DataOutputStream s) throws IOException {
        // A constant 16 is written first, followed by the fields in a fixed order (id, image
        // count, each URL, width, height) that any reader must follow.
        s.writeInt(16);
        s.writeInt(id);
        // The count goes before the strings so a reader knows how many URLs to read.
        s.writeInt(images.length);
        for(String url:images)
            s.writeUTF(url);
        s.writeInt(width);
        s.writeInt(height);
    }

    public static final Parcelable.Creator<StickerAttachment> CREATOR = new Parcelable.Creator<StickerAttachment>() {
        public StickerAttachment createFromParcel(Parcel p) {
            return new StickerAttachment(p);
        }

        public StickerAttachment[] newArray(int size) {
            return new StickerAttachment[size];
        }
    };

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one side alone would
     * misread every later field.
     */
    public StickerAttachment(Parcel p){
        id=p.readInt();
        images=p.createStringArray();
        width=p.readInt();
        height=p.readInt();
    }

    public void writeToParcel(Parcel p, int i) {
        p.writeInt(id);
        p.writeStringArray(images);
        p.writeInt(width);
        p.writeInt(height);
    }
}
