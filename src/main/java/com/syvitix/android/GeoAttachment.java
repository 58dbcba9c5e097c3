/*
 * Holds a place's coordinates, id and title, and shows it as a full-width 54 dp common row. The
 * row's title is the place title, or the generic place string when the title is null or empty, and
 * its subtitle is the coordinates. It has no image, so its ImageAttachment methods return null or
 * do nothing. serialize writes it with a type tag, and the Parcel form carries it between
 * components.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.syvitix.android.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A place: a point (id<=0) or a named place (id>0). A point has no map image, so it is shown by
 * its coordinates.
 */
public class GeoAttachment extends Attachment implements ImageAttachment {
	public double lat, lon;
	public int id;
	public String title;

	public GeoAttachment(double lat, double lon, int id, String title){
		this.lat=lat;
		this.lon=lon;
		this.id=id;
		this.title=title;
	}

	@Override
	public String getImageURL(){
		return null;
	}

	@Override
	public void setImage(View view, Bitmap bmp, boolean fromCache){
	}

	@Override
	public void clearImage(View view){
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context, null);
	}

	@Override
	public View getViewForList(Context context, View convertView){
		// Shows five decimals; for example, lat 55.7558 and lon 37.6173 give "55.75580, 37.61730".
		// The default locale is used, so the decimal separator may be a comma.
		String coords=String.format("%.5f, %.5f", lat, lon);
		View v=getCommonView(context, convertView, R.drawable.ic_attach_place, title!=null && title.length()>0 ? title : context.getString(R.string.place), coords);
		v.setLayoutParams(getViewLayoutParams());
		return v;
	}

	@Override
	public FlowLayout.LayoutParams getViewLayoutParams(){
		FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams();
		lp.width=-1;
		lp.height=Global.scale(54);
		return lp;
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException{
		// 6 is the type tag, and the fields follow it in constructor order.
		out.writeInt(6);
		out.writeDouble(lat);
		out.writeDouble(lon);
		out.writeInt(id);
		out.writeUTF(str(title));
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags){
		// createFromParcel reads these back in the same order (lat, lon, id, title), so both must
		// change together.
		p.writeDouble(lat);
		p.writeDouble(lon);
		p.writeInt(id);
		p.writeString(title);
	}

	public static final Parcelable.Creator<GeoAttachment> CREATOR=new Parcelable.Creator<GeoAttachment>(){
		public GeoAttachment createFromParcel(Parcel in){
			return new GeoAttachment(in.readDouble(), in.readDouble(), in.readInt(), in.readString());
		}

		public GeoAttachment[] newArray(int size){
			return new GeoAttachment[size];
		}
	};
}
