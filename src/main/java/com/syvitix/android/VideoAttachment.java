/*
 * Attachment model for one video, keyed by oid and vid and built either from a full VideoFile or
 * from loose fields. It is written to a Parcel and to a DataOutputStream with a 0/1 flag telling
 * whether the loose fields or the VideoFile follow, and the parcel reader reads that flag back.
 * Layout code calls setViewSize and setPaddingAfter first. getView and getViewLayoutParams then
 * use those values to build FlowLayout params and to hide the play icon, title or duration on
 * small previews. The image loader takes the URL from getImageURL and pushes the bitmap through
 * setImage.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.android.api.VideoFile;
import com.syvitix.android.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

public class VideoAttachment extends Attachment implements ImageAttachment, ThumbAttachment {
	public String title;
	public String image;
	public int oid, vid;
	public int duration;
	public String accessKey;
	
	public String bigImage;

	/**
	 * Set by setViewSize and setPaddingAfter and never parceled or serialized; until set they are
	 * zero, giving a 0x0 preview.
	 */
	private transient int displayW, displayH;
	private transient boolean breakAfter;
	private transient boolean floating;
    private transient boolean paddingAfter;
	
	/**
	 * Non-null only when built from a VideoFile; it decides which format writeToParcel and
	 * serialize write, and getView passes it to the player unchanged.
	 */
	VideoFile vfile;
	
	/**
	 * image and bigImage both take the file's big thumbnail URL; accessKey stays null here because
	 * the file itself carries it.
	 */
	public VideoAttachment(VideoFile file){
		title=file.title;
		image=file.urlBigThumb;
		oid=file.oid;
		vid=file.vid;
		duration=file.duration;
		bigImage=file.urlBigThumb;
		vfile=file;
	}
	
	public VideoAttachment(String title, String image, int oid, int vid, int duration){
		super();
		this.title=title;
		this.image=image;
		this.oid=oid;
		this.vid=vid;
		this.duration=duration;
	}
	
	/**
	 * An empty accessKey is stored as null, so a record written by serialize, which turns null
	 * into "", reads back as null.
	 */
	public VideoAttachment(String title, String image, int oid, int vid, int duration, String accessKey){
		super();
		this.title=title;
		this.image=image;
		this.oid=oid;
		this.vid=vid;
		this.duration=duration;
		this.accessKey=accessKey;
		if("".equals(accessKey))
			this.accessKey=null;
	}

	public static final Parcelable.Creator<VideoAttachment> CREATOR = new Parcelable.Creator<VideoAttachment>() {
		public VideoAttachment createFromParcel(Parcel in) {
			// Flag 0 reads in writeToParcel's order; the constructor arguments are evaluated left
			// to right, giving oid, vid, duration, then accessKey, and bigImage is set afterwards
			// because no constructor takes it.
			if(in.readInt()==0){
				String title=in.readString();
				String image=in.readString();
				String bigImage=in.readString();
				VideoAttachment att=new VideoAttachment(title, image, in.readInt(), in.readInt(), in.readInt(), in.readString());
				att.bigImage=bigImage;
				return att;
			}
			// Flag 1 rebuilds from the parceled VideoFile, so image and bigImage come from the
			// file again.
			return new VideoAttachment(VideoFile.CREATOR.createFromParcel(in));
		}

		public VideoAttachment[] newArray(int size) {
			return new VideoAttachment[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(vfile==null ? 0 : 1);
		if(vfile==null){
			out.writeString(title);
			out.writeString(image);
			out.writeString(bigImage);
			out.writeInt(oid);
			out.writeInt(vid);
			out.writeInt(duration);
			out.writeString(accessKey);
		}else{
			vfile.writeToParcel(out, 0);
		}
	}

	/**
	 * Fixed at 3200x2400 whatever the video, the same 4:3 ratio getRatio returns.
	 */
	@Override
	public int getWidth() {
		return 3200;
	}

	@Override
	public int getHeight() {
		return 2400;
	}

	public int getWidth(char id) {
		return 3200;
	}

	public float getRatio() {
		return 4.0f / 3.0f;
	}

	public View getView(Context context, boolean big) {
		VideoAttachView v;
		// Small views come from the shared reusable pool under "video", big ones are inflated
		// fresh; both must be VideoAttachView.
		if(!big)
			v=(VideoAttachView)Attachment.getReusableView(context, "video");
		else
			v=(VideoAttachView)View.inflate(context, R.layout.attach_video_big, null);
		// Without vfile the player gets a minimal VideoFile built from the stored fields, with no
		// thumbnail URLs.
		if(vfile==null){
			v.file=new VideoFile();
			v.file.vid=vid;
			v.file.oid=oid;
			v.file.title=title;
			v.file.duration=duration;
			v.file.accessKey=accessKey;
		}else
			v.file=vfile;
		v.findViewById(R.id.video_preview).setLayoutParams(new FrameLayout.LayoutParams(displayW, displayH));
		// The second argument is 10 scaled units when paddingAfter is set, otherwise 2.
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(Global.scale(2), Global.scale(paddingAfter ? 10 : 2));
        lp.breakAfter = breakAfter;
        lp.floating = floating;
        lp.width = displayW;
        lp.height = displayH;
		// The play icon needs both sides at least 100 scaled units; the title needs width over
		// 250, and INVISIBLE keeps its space.
		if(displayW>=Global.scale(100) && displayH>=Global.scale(100))
			v.findViewById(R.id.video_play_icon).setVisibility(View.VISIBLE);
		else
			v.findViewById(R.id.video_play_icon).setVisibility(View.GONE);
		if(displayW>Global.scale(250))
			v.findViewById(R.id.attach_title).setVisibility(View.VISIBLE);
		else
			v.findViewById(R.id.attach_title).setVisibility(View.INVISIBLE);
		((TextView)v.findViewById(R.id.attach_title)).setText(title);
		((TextView)v.findViewById(R.id.attach_duration)).setText(String.format("%d:%02d", duration/60, duration%60));
		// Duration shows as minutes and padded seconds, so 125 gives "2:05"; zero or less hides
		// it.
		v.findViewById(R.id.attach_duration).setVisibility(duration>0 ? View.VISIBLE : View.INVISIBLE);
		((ImageView)v.findViewById(R.id.video_preview)).setImageBitmap(null);
		// The preview was cleared just above, so a reused view shows no stale bitmap until
		// setImage runs.
		v.setLayoutParams(lp);
		return v;
	}

	@Override
	public void setViewSize(float w, float h, boolean breakAfter, boolean floating) {
		// Rounded to the nearest pixel, so 99.5 becomes 100.
		this.displayW=Math.round(w);
		this.displayH=Math.round(h);
		this.breakAfter=breakAfter;
		this.floating=floating;
	}

    @Override
    public void setPaddingAfter(boolean paddingAfter) {
        this.paddingAfter = paddingAfter;
    }

	@Override
	public String getImageURL() {
		return image;
	}

	@Override
	public void setImage(View view, Bitmap bmp, boolean fromMemoryCache) {
		((VideoAttachView)view).setImageBitmap(bmp);
	}

	@Override
	public void clearImage(View view) {
		((VideoAttachView)view).setImageBitmap(null);
	}

	@Override
	public FlowLayout.LayoutParams getViewLayoutParams() {
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(Global.scale(2), Global.scale(paddingAfter ? 10 : 2));
		// Unlike getView, the flags are copied only when one is true, leaving FlowLayout's
		// defaults otherwise.
		if(breakAfter || floating){
			lp.breakAfter=breakAfter;
			lp.floating=floating;
		}
        lp.width = displayW;
        lp.height = displayH;
		return lp;
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException {
		// The record starts with 2, then the same 0/1 flag; writeUTF throws on null, so title and
		// image must be set, while a null accessKey is written as "".
		out.writeInt(2);
		out.writeInt(vfile==null ? 0 : 1);
		if(vfile==null){
			out.writeUTF(title);
			out.writeUTF(image);
			out.writeInt(oid);
			out.writeInt(vid);
			out.writeInt(duration);
			out.writeUTF(accessKey==null ? "" : accessKey);
		}else{
			vfile.writeToStream(out);
		}
	}

    /**
     * existingView is ignored and a small view is always built; getFullView reuses this.
     */
    @Override
    public View getViewForList(Context context, View existingView) {
        return getView(context, false);
    }

    @Override
    public View getFullView(Context context) {
        return getViewForList(context, null);
    }
	
	@Override
	public String toString() {
		// oid 5 and vid 12 give "video5_12".
		return "video"+oid+"_"+vid;
	}

	@Override
	public String getThumbURL() {
		return image;
	}
}
