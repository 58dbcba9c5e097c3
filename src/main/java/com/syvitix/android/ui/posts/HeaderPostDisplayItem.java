/*
 * Binds the top row of a post: author name, relative date, an optional icon, the menu button, and
 * the author's photo through setImage. In photos mode the name is white and the info line leads
 * with a tagged-photos phrase. showMenu and menuClickListener are public and are read each time
 * getView runs, so a caller sets them before the row is bound.
 */
package com.syvitix.android.ui.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.android.Global;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.R;
import com.syvitix.android.UserProfile;
import com.syvitix.android.data.Friends;

/**
 * Avatar, name and date of a post, and its menu button.
 */
public class HeaderPostDisplayItem extends PostDisplayItem {
	private NewsEntry e;
	private boolean photosMode;
	/**
	 * Set on the menu button even when showMenu hides it.
	 */
	public View.OnClickListener menuClickListener;
	public boolean showMenu;

	public HeaderPostDisplayItem(NewsEntry e, boolean photosMode){
		super(e.postID, e.ownerID);
		this.e=e;
		this.photosMode=photosMode;
	}

	@Override
	public int getType(){
		return 0;
	}

	@Override
	public View getView(Context context, View view){
		if(view==null)
			view=View.inflate(context, R.layout.news_item_header, null);
		TextView name=(TextView)view.findViewById(R.id.poster_name_view);
		TextView info=(TextView)view.findViewById(R.id.post_info_view);
		name.setText(e.userName!=null ? e.userName : "DELETED");
		name.setTextColor(photosMode ? 0xffffffff : 0xff2b587a);
		CharSequence text;
		if(photosMode){
			// The owner's profile chooses between the _f and _m plural arrays through p.f; an
			// owner that Friends does not know uses the _m one. postID is passed as the number for
			// the plural.
			UserProfile p=Friends.getFromAll(e.ownerID);
			text=Global.langPlural(p!=null && p.f ? R.array.photos_tagged_short_f : R.array.photos_tagged_short_m, e.postID, context.getResources())+", "+Global.langDateRelative(e.time, context.getResources());
		}else{
			text=Global.langDateRelative(e.time, context.getResources());
		}
		// Flag 512 takes precedence over 1024 when both are set; either one appends a space and an
		// icon after the date.
		if(e.flag(512) || e.flag(1024)){
			SpannableStringBuilder ssb=new SpannableStringBuilder(text);
			// The one-character string only carries the ImageSpan, which draws the drawable in
			// place of that character.
			Spannable svo=Spannable.Factory.getInstance().newSpannable("F");
			Drawable d=context.getResources().getDrawable(e.flag(512) ? R.drawable.ic_post_friendsonly : R.drawable.ic_post_pinned);
			// An ImageSpan draws at the drawable's bounds, so without setBounds the icon would
			// have zero size.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			svo.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1, 0);
			ssb.append(" ");
			ssb.append(svo);
			text=ssb;
		}
		info.setText(text);
		View menu=view.findViewById(R.id.post_options_btn);
		menu.setVisibility(showMenu ? View.VISIBLE : View.GONE);
		menu.setOnClickListener(menuClickListener);
		return view;
	}

	@Override
	public int getImageCount(){
		return 1;
	}

	@Override
	public String getImageURL(int index){
		return e.userPhotoURL;
	}

	@Override
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache){
		ImageView img=(ImageView)view.findViewById(R.id.user_photo);
		// A negative ownerID gets the group placeholder, any other the user placeholder.
		if(bmp!=null)
			img.setImageBitmap(bmp);
		else
			img.setImageResource(e.ownerID<0 ? R.drawable.group_placeholder : R.drawable.user_placeholder);
	}
}
