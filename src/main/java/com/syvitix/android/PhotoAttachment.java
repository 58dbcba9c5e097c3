/*
 * Holds a photo carried by a post or message: its ids, caption and list of sizes, plus the layout
 * state a FlowLayout needs. setViewSize and setPaddingAfter should come before getViewForList,
 * since the view's layout params and the thumbnail size are chosen from that state. Sizes are
 * picked by type, falling back to the last one listed. The data round-trips through a
 * DataOutputStream and read, or through a Parcel; the display fields go through neither.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.syvitix.android.ui.FlowLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoAttachment extends Attachment implements ImageAttachment, ThumbAttachment {
	public int pid, oid, aid, uid, date;
	public String accessKey, descr;
	public ArrayList<Photo.Image> sizes=new ArrayList<Photo.Image>();

	/**
	 * Display size and flow flags set by setViewSize and setPaddingAfter; transient and left out
	 * of both the Parcel and the stream form, so a copy made from either starts unsized.
	 */
	protected transient int displayW, displayH;
	protected transient boolean breakAfter, floating, paddingAfter;

	public PhotoAttachment(){
	}

	public PhotoAttachment(Photo p){
		pid=p.id;
		oid=p.ownerID;
		aid=p.albumID;
		uid=p.userID;
		date=p.date;
		accessKey=p.accessKey;
		descr=p.descr;
		sizes.addAll(p.sizes);
	}

	/**
	 * An ImageView that takes the exact size its FlowLayout params give it and fades its image in.
	 */
	public static class FixedSizeImageView extends ImageView {
		/**
		 * Cleared by dontAnimate and set again after every setImageBitmap, so a skip covers only
		 * the next image.
		 */
		private boolean animate=true;

		public FixedSizeImageView(Context context){
			super(context);
			setScaleType(ScaleType.CENTER_CROP);
		}

		public FixedSizeImageView(Context context, AttributeSet attrs){
			super(context, attrs);
			setScaleType(ScaleType.CENTER_CROP);
		}

		/**
		 * The next image is shown without the fade.
		 */
		public void dontAnimate(){
			animate=false;
			clearAnimation();
		}

		@Override
		public void setImageBitmap(Bitmap bmp){
			super.setImageBitmap(bmp);
			// A null bitmap is never faded, but it still resets the flag below.
			if(bmp!=null && animate){
				AlphaAnimation a=new AlphaAnimation(0, 1);
				a.setDuration(200);
				startAnimation(a);
			}
			animate=true;
		}

		@Override
		protected void onMeasure(int wms, int hms){
			ViewGroup.LayoutParams lp=getLayoutParams();
			// Both sizes must be positive: MATCH_PARENT (-1) or WRAP_CONTENT (-2) fall through to
			// normal measuring.
			if(lp instanceof FlowLayout.LayoutParams && lp.width>0 && lp.height>0)
				setMeasuredDimension(lp.width, lp.height);
			else
				super.onMeasure(wms, hms);
		}
	}

	/**
	 * Tries each type in the given order and returns the first size of that type, not the largest;
	 * with no match it returns the last size listed, and null only when there are none. E.g. sizes
	 * [s, m] asked for 'x','y','m','s' give m.
	 */
	private Photo.Image getSize(char... types){
		for(char t:types){
			for(Photo.Image i:sizes){
				if(i.type==t)
					return i;
			}
		}
		return sizes.size()>0 ? sizes.get(sizes.size()-1) : null;
	}

	@Override
	public int getWidth(){
		Photo.Image i=getSize('x', 'y', 'm', 's');
		// Falls back to a fixed width when no size exists or the chosen one has no width.
		return i!=null && i.width>0 ? i.width : 604;
	}

	@Override
	public int getHeight(){
		Photo.Image i=getSize('x', 'y', 'm', 's');
		return i!=null && i.height>0 ? i.height : 453;
	}

	@Override
	public void setViewSize(float w, float h, boolean breakAfter, boolean floating){
		// Math.round rounds halves up, so 120.5 becomes 121.
		displayW=Math.round(w);
		displayH=Math.round(h);
		this.breakAfter=breakAfter;
		this.floating=floating;
	}

	@Override
	public void setPaddingAfter(boolean paddingAfter){
		this.paddingAfter=paddingAfter;
	}

	@Override
	public String getThumbURL(){
		// Small slots prefer 'm': a width above 0 and at most Global.scale(130) takes 'm','s','x',
		// anything else takes the large order. E.g. displayW 0, before setViewSize, picks 'x'
		// first.
		Photo.Image i=displayW>0 && displayW<=Global.scale(130) ? getSize('m', 's', 'x') : getSize('x', 'y', 'm', 's');
		return i!=null ? i.url : null;
	}

	@Override
	public String getImageURL(){
		return getThumbURL();
	}

	@Override
	public void setImage(View view, Bitmap bmp, boolean fromCache){
		// A bitmap that came from the cache appears without the fade.
		if(fromCache && view instanceof FixedSizeImageView)
			((FixedSizeImageView)view).dontAnimate();
		((ImageView)view).setImageBitmap(bmp);
	}

	@Override
	public void clearImage(View view){
		((ImageView)view).setImageDrawable(new ColorDrawable(0xfff2f2f2));
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context, null);
	}

	@Override
	public View getViewForList(Context context, View convertView){
		// Only a FixedSizeImageView is reused; placeholder and click listener are reset below so a
		// recycled view keeps nothing of its last photo.
		ImageView v=(ImageView)(convertView instanceof FixedSizeImageView ? convertView : getReusableView(context, "photo"));
		v.setScaleType(ImageView.ScaleType.CENTER_CROP);
		v.setImageDrawable(new ColorDrawable(0xfff2f2f2));
		v.setOnClickListener(null);
		v.setLayoutParams(getViewLayoutParams());
		return v;
	}

	@Override
	public FlowLayout.LayoutParams getViewLayoutParams(){
		// The second spacing argument grows from 2 to 10 when paddingAfter is set; an unsized
		// attachment falls back to a 100 by 100 slot.
		FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams(Global.scale(2), Global.scale(paddingAfter ? 10 : 2));
		lp.breakAfter=breakAfter;
		lp.floating=floating;
		lp.width=displayW>0 ? displayW : Global.scale(100);
		lp.height=displayH>0 ? displayH : Global.scale(100);
		return lp;
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException{
		// Type tag first; read takes only the body, so its caller must already have consumed this
		// tag.
		out.writeInt(1);
		writeBody(out);
	}

	protected void writeBody(DataOutputStream out) throws IOException{
		out.writeInt(pid);
		out.writeInt(oid);
		out.writeInt(aid);
		out.writeInt(uid);
		out.writeInt(date);
		out.writeUTF(str(accessKey));
		out.writeUTF(str(descr));
		out.writeInt(sizes.size());
		for(Photo.Image i:sizes){
			out.writeChar(i.type);
			out.writeUTF(str(i.url));
			out.writeInt(i.width);
			out.writeInt(i.height);
		}
	}

	static PhotoAttachment read(DataInputStream in) throws IOException{
		PhotoAttachment a=new PhotoAttachment();
		a.pid=in.readInt();
		a.oid=in.readInt();
		a.aid=in.readInt();
		a.uid=in.readInt();
		a.date=in.readInt();
		a.accessKey=in.readUTF();
		// An empty key read back becomes null again, so toString leaves out the key part.
		if(a.accessKey.length()==0)
			a.accessKey=null;
		a.descr=in.readUTF();
		int n=in.readInt();
		for(int i=0;i<n;i++)
			a.sizes.add(new Photo.Image(in.readChar(), in.readUTF(), in.readInt(), in.readInt()));
		return a;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		// Field order here must match readFromParcel exactly; the char type travels as an int and
		// is cast back.
		p.writeIntArray(new int[]{pid, oid, aid, uid, date});
		p.writeString(accessKey);
		p.writeString(descr);
		p.writeInt(sizes.size());
		for(Photo.Image i:sizes){
			p.writeInt(i.type);
			p.writeString(i.url);
			p.writeInt(i.width);
			p.writeInt(i.height);
		}
	}

	protected void readFromParcel(Parcel p){
		int[] i=p.createIntArray();
		pid=i[0];
		oid=i[1];
		aid=i[2];
		uid=i[3];
		date=i[4];
		accessKey=p.readString();
		descr=p.readString();
		int n=p.readInt();
		for(int j=0;j<n;j++)
			sizes.add(new Photo.Image((char)p.readInt(), p.readString(), p.readInt(), p.readInt()));
	}

	public static final Parcelable.Creator<PhotoAttachment> CREATOR=new Parcelable.Creator<PhotoAttachment>(){
		public PhotoAttachment createFromParcel(Parcel in){
			PhotoAttachment a=new PhotoAttachment();
			a.readFromParcel(in);
			return a;
		}

		public PhotoAttachment[] newArray(int size){
			return new PhotoAttachment[size];
		}
	};

	@Override
	public String toString(){
		// E.g. oid -5, pid 77 and key ab give photo-5_77_ab.
		return "photo"+oid+"_"+pid+(accessKey!=null ? "_"+accessKey : "");
	}
}
