package com.syvitix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.animation.AlphaAnimation;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide state and helpers. The fields are filled by init, which VKApplication.onCreate calls
 * before any activity or view exists.
 */
public class Global{
	/** The logged-in user's id; 0 means logged out. */
	public static int uid;
	public static float displayDensity=1f;
	public static boolean isTablet, maybeTablet;
	public static Typeface boldFont=Typeface.DEFAULT_BOLD, regFont=Typeface.DEFAULT;
	/** The old external-allocation trick for bitmaps has no meaning on current platforms. */
	public static boolean useBitmapHack=false;
	/** Server time minus local time, in seconds. */
	public static int timeDiff;

	static void init(Context context){
		displayDensity=context.getResources().getDisplayMetrics().density;
		int sw=context.getResources().getConfiguration().smallestScreenWidthDp;
		// 600 dp and wider is a tablet; from 480 dp the tablet UI may be forced in the settings.
		maybeTablet=sw>=480 && sw<600;
		isTablet=sw>=600 || (maybeTablet && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("forceTabletUI", false));
		boldFont=Typeface.create("sans-serif", Typeface.BOLD);
		regFont=Typeface.create("sans-serif", Typeface.NORMAL);
	}

	public static int scale(float dp){
		return Math.round(dp*displayDensity);
	}

	public static Typeface getRobotoLight(){
		return Typeface.create("sans-serif-light", Typeface.NORMAL);
	}

	public static Typeface getRobotoLightItalic(){
		return Typeface.create("sans-serif-light", Typeface.ITALIC);
	}

	/**
	 * A plain GET; null on any error.
	 */
	public static byte[] getURL(String url){
		try{
			HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
			try{
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				InputStream in=conn.getInputStream();
				try{
					ByteArrayOutputStream buf=new ByteArrayOutputStream();
					byte[] b=new byte[8192];
					int n;
					while((n=in.read(b))>0)
						buf.write(b, 0, n);
					return buf.toByteArray();
				}finally{
					in.close();
				}
			}finally{
				conn.disconnect();
			}
		}catch(Exception x){
			Log.w("vk", x);
			return null;
		}
	}

	/**
	 * 0 offline, 1 online, 2 online from a mobile device.
	 */
	public static int getUserOnlineStatus(JSONObject user){
		if(user.optInt("online")!=1)
			return 0;
		return user.optInt("online_mobile")==1 ? 2 : 1;
	}

	public static Bitmap getResBitmap(Resources res, int id){
		return BitmapFactory.decodeResource(res, id);
	}

	public static boolean isHardwareAccelerated(View v){
		return v.isHardwareAccelerated();
	}

	public static String langDate(Resources res, int time){
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time*1000L));
	}

	/**
	 * time is in server time, so the local clock is moved by timeDiff before comparing.
	 */
	public static String langDateRelative(int time, Resources res){
		return DateUtils.getRelativeTimeSpanString(time*1000L, System.currentTimeMillis()+timeDiff*1000L, DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static String langDateRelativeNoDiff(int time, Resources res){
		return DateUtils.getRelativeTimeSpanString(time*1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * Today's dates show the time only.
	 */
	public static String langDateShort(int time){
		Calendar now=Calendar.getInstance(), c=Calendar.getInstance();
		c.setTimeInMillis(time*1000L);
		if(now.get(Calendar.YEAR)==c.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR)==c.get(Calendar.DAY_OF_YEAR))
			return DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime());
		return DateFormat.getDateInstance(DateFormat.SHORT).format(c.getTime());
	}

	public static String langFileSize(int size, Resources res){
		return Formatter.formatFileSize(VKApplication.context, size);
	}

	/**
	 * Plural forms are string-arrays of three items, each with %d where the number goes:
	 * item 0 the "one" form, item 1 the "few" form, item 2 the "many" form, e.g.
	 * {"%d comment", "%d comments", "%d comments"}. Russian, Ukrainian and Belarusian use all three
	 * (1, 21 → one; 2-4, 22-24 → few; others → many); other languages use "one" for 1 and "many"
	 * otherwise. An array with fewer items uses its last one.
	 */
	public static String langPlural(int res, int n, Resources r){
		String[] forms=r.getStringArray(res);
		String lang=Locale.getDefault().getLanguage();
		int form;
		if("ru".equals(lang) || "uk".equals(lang) || "be".equals(lang)){
			if(n%10==1 && n%100!=11)
				form=0;
			else if(n%10>=2 && n%10<=4 && (n%100<10 || n%100>=20))
				form=1;
			else
				form=2;
		}else{
			form=n==1 ? 0 : 2;
		}
		return String.format(forms[Math.min(form, forms.length-1)], n);
	}

	/**
	 * The platform fonts draw emoji themselves, so the text needs no image spans.
	 */
	public static CharSequence replaceEmoji(CharSequence s){
		return s;
	}

	public static String replaceHTML(String s){
		return s.replaceAll("<br\\s*/?>", "\n").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/**
	 * [id1|Name], [club1|Name] and [public1|Name] become links to the app's own scheme, which
	 * Html.fromHtml turns into clickable spans.
	 */
	public static String replaceMentions(String s){
		return s.replaceAll("\\[((?:id|club|public|event)\\d+)\\|([^\\]]+)\\]", "<a href=\"vkontakte://vk.com/$1\">$2</a>");
	}

	public static CharSequence unwrapMentions(String s){
		return Html.fromHtml(replaceMentions(s).replace("\n", "<br/>"));
	}

	/**
	 * Fades the view in (VISIBLE) or out (GONE). The visibility changes at once; a view that
	 * is animating is still drawn while it fades out.
	 */
	public static void showViewAnimated(View v, boolean show, int duration){
		int vis=show ? View.VISIBLE : View.GONE;
		if(v.getVisibility()==vis)
			return;
		// An INVISIBLE view just becomes GONE: there is nothing to fade out.
		boolean animate=show || v.getVisibility()==View.VISIBLE;
		v.setVisibility(vis);
		if(animate){
			AlphaAnimation anim=show ? new AlphaAnimation(0, 1) : new AlphaAnimation(1, 0);
			anim.setDuration(duration);
			v.startAnimation(anim);
		}
	}
}
