/*
 * Maps an incoming link onto one of the app's screens and otherwise hands it to whatever handles
 * ACTION_VIEW. onCreate asks open(), which accepts only hosts with the site's suffix, strips the
 * leading slash and tries two path patterns, building Navigate arguments or a player intent. A
 * link open() declines is rewritten to http with the same host and path when it uses the custom
 * scheme, or passed on unchanged otherwise. The activity has no UI and finishes on every path.
 */
package com.syvitix.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.syvitix.android.api.PhotoAlbum;
import com.syvitix.android.api.VideoFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens the app's own links (the custom scheme the screens build; also web links of the same site) in the
 * matching screen: id/club/public/event → profile, wall → post, topic → board topic,
 * video → player, album → its photos. Anything else goes to the browser.
 */
public class LinkRedirActivity extends Activity {

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		Uri uri=getIntent().getData();
		if(uri!=null && !open(uri)){
			try{
				Uri web=Uri.parse("http://"+uri.getHost()+uri.getPath());
				startActivity(new Intent(Intent.ACTION_VIEW, "vkontakte".equals(uri.getScheme()) ? web : uri));
			}catch(Exception x){
				// A failure to start the viewer is only logged; the activity still finishes below.
				Log.w("vk", x);
			}
		}
		finish();
	}

	private boolean open(Uri uri){
		// endsWith also accepts any subdomain of the site; a declined link falls back to the
		// browser in onCreate.
		if(uri.getHost()==null || !uri.getHost().endsWith("vk.com"))
			return false;
		// A missing path becomes "", which matches neither pattern, so such a link is declined.
		String path=uri.getPath()==null ? "" : uri.getPath().replaceFirst("^/", "");
		// Profile links carry a positive number; "id5" opens user 5, while "club123", "public123"
		// and "event123" open -123, the negative id used for communities.
		Matcher m=Pattern.compile("^(id|club|public|event)(\\d+)$").matcher(path);
		Bundle args=new Bundle();
		if(m.find()){
			int id=Integer.parseInt(m.group(2));
			args.putInt("id", "id".equals(m.group(1)) ? id : -id);
			Navigate.to("ProfileFragment", args, this);
			return true;
		}
		// The owner part may be negative for a community, and the ids are split by an underscore:
		// "wall-1_2" gives oid -1 and id 2.
		m=Pattern.compile("^(wall|topic|video|album)(-?\\d+)_(-?\\d+)$").matcher(path);
		if(!m.find())
			return false;
		int oid=Integer.parseInt(m.group(2)), id=Integer.parseInt(m.group(3));
		if("wall".equals(m.group(1))){
			NewsEntry e=new NewsEntry();
			e.ownerID=oid;
			e.postID=id;
			args.putParcelable("entry", e);
			Navigate.to("PostViewFragment", args, this);
		}else if("topic".equals(m.group(1))){
			// Topic links carry a negative community owner, which is stored positive: "topic-10_5"
			// gives gid 10 and tid 5.
			args.putInt("gid", -oid);
			args.putInt("tid", id);
			Navigate.to("BoardTopicViewFragment", args, this);
		}else if("album".equals(m.group(1))){
			PhotoAlbum a=new PhotoAlbum();
			a.oid=oid;
			a.id=id;
			args.putParcelable("album", a);
			Navigate.to("PhotoListFragment", args, this);
		}else{
			// Only "video" is left here; it opens the player directly instead of going through
			// Navigate.
			VideoFile f=new VideoFile();
			f.oid=oid;
			f.vid=id;
			Intent intent=new Intent(this, NewVideoPlayerActivity.class);
			intent.putExtra("file", f);
			startActivity(intent);
		}
		return true;
	}
}
