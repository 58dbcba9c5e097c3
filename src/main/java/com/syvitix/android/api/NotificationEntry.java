/*
 * Holds one notification's data as a serializable record: action kind, parent content, users and
 * reply. It also turns the notification's HTML text into styled display text. setText stores the
 * raw string, parses it as HTML and swaps each link span for one drawn without underline. The
 * result then goes through emoji replacement, and if any step throws, the raw string is shown
 * instead.
 */
package com.syvitix.android.api;

import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;

import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.UserProfile;

import java.io.Serializable;
import java.util.Vector;

public class NotificationEntry implements Serializable{

	public static final int A_FOLLOW=3, A_LIKE=1, A_RETWEET=2, A_WALL=5, A_MENTION=4, A_FRIEND_ACCEPTED=6;
	public static final int P_POST=1, P_PHOTO=2, P_VIDEO=3, P_COMMENT=4, P_TOPIC=5;
	public static final int F_USER=1, F_POST=2, F_COMMENT=3, F_COPY=4;
	public int action, time, numLikes, feedbackType, parentType, replyTime=-1, commentID, replyID=-1;
	public String text, nameDat, reply=null;
	public Vector<UserProfile> users=new Vector<UserProfile>();
	public UserProfile commentUser;
	public NewsEntry parent;
	public NewsEntry ppost;
	public boolean isLiked, displayAsEntry;
	public CharSequence displayableText;

	private class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			// The color is chosen only when a drawable state is present; otherwise the color from
			// the superclass is kept.
			if(ds.drawableState!=null){
				boolean pressed = false;
				for (int i = 0; i < ds.drawableState.length; i++){
					// Either a pressed or a selected state makes the link white.
					if (ds.drawableState[i] == android.R.attr.state_pressed || ds.drawableState[i] == android.R.attr.state_selected) {
						pressed = true;
					}
				}
				if (pressed) {
					ds.setColor(Color.WHITE);
				} else {
					ds.setColor(0xFF2B587A);
				}
			}
		}
	}

	private Spannable stripUnderlines(Spannable p) {
		// Each span's start and end are read before it is removed, so its replacement covers the
		// same range and keeps the same URL.
		URLSpan[] spans=p.getSpans(0, p.length(), URLSpan.class);
		for(URLSpan span:spans){
			int start = p.getSpanStart(span);
			int end = p.getSpanEnd(span);
			p.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			p.setSpan(span, start, end, 0);
		}
		return p;
	}

	public void setText(String text){
		this.text=text;
		try{
			// The cast assumes fromHtml returns a Spannable; a failed cast is caught below like
			// any other exception.
			displayableText=Global.replaceEmoji(stripUnderlines((Spannable)Html.fromHtml(text)));
		}catch(Exception x){
			Log.w("vk", x);
			displayableText=text;
		}
	}
}
