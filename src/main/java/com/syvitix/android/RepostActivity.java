/*
 * Builds one of two screens from the same layout, chosen by the "msg" extra: a friend list where a
 * tap sends a message with the post attached, or a send button that reposts to the wall. Both
 * paths build a request with the same object id from getObject and the typed comment, then pass it
 * to send. send runs it behind a progress indicator. On success it shows a toast and closes; on
 * failure it shows a toast and stays open for another try.
 */
package com.syvitix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.syvitix.android.data.Friends;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Shares extra "post" on the user's wall with an optional comment, or with extra "msg" sends it
 * to a friend picked from the list. A repost of the post itself sends its new counters (POST_UPDATED).
 */
public class RepostActivity extends SherlockActivity {
	/**
	 * Set from the "post" extra in onCreate; getObject and send run only from listeners, after it
	 * is set.
	 */
	private NewsEntry post;
	private EditText comment;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.repost);
		post=getIntent().getParcelableExtra("post");
		comment=(EditText)findViewById(R.id.repost_comment);
		final ListView list=(ListView)findViewById(R.id.repost_friends);
		if(getIntent().getBooleanExtra("msg", false)){
			setTitle(R.string.send_to_friend);
			findViewById(R.id.repost_send).setVisibility(View.GONE);
			// Filled by Friends.getFriends; the adapter shows names in this same order, so a
			// tapped position indexes this list directly.
			final ArrayList<UserProfile> friends=new ArrayList<UserProfile>();
			Friends.getFriends(friends);
			ArrayList<String> names=new ArrayList<String>();
			for(UserProfile p:friends)
				names.add(p.fullName);
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
					send(new APIRequest("messages.send").param("user_id", friends.get(pos).uid).param("message", comment.getText().toString()).param("attachment", getObject()));
				}
			});
		}else{
			setTitle(R.string.repost);
			list.setVisibility(View.GONE);
			findViewById(R.id.repost_send).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					send(new APIRequest("wall.repost").param("object", getObject()).param("message", comment.getText().toString()));
				}
			});
		}
	}

	/**
	 * The API id of what is shared: the post itself, or the one attachment of a photo, video or
	 * audio wrapped as a post.
	 */
	private String getObject(){
		// Example: ownerID 5 and postID 12 give "wall5_12"; otherwise the first attachment's
		// string form is the id.
		if(sharesPost())
			return "wall"+post.ownerID+"_"+post.postID;
		return post.attachments.get(0).toString();
	}

	private boolean sharesPost(){
		// Type 0 or an empty attachment list shares the post itself; any other type with
		// attachments shares its first attachment.
		return post.type==0 || post.attachments.size()==0;
	}

	private void send(APIRequest req){
		req.handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject r){
				// Only a wall repost of the post itself changes its counters, so a message or an
				// attachment repost sends no broadcast.
				if(!getIntent().getBooleanExtra("msg", false) && sharesPost()){
					Intent intent=new Intent("com.syvitix.android.POST_UPDATED");
					intent.putExtra("owner_id", post.ownerID);
					intent.putExtra("post_id", post.postID);
					intent.putExtra("likes", post.numLikes);
					intent.putExtra("comments", post.numComments);
					// Likes and comments pass through unchanged; reposts grow by one and retweeted
					// is set, so listeners can update the post without reloading it.
					intent.putExtra("retweets", post.numRetweets+1);
					intent.putExtra("liked", post.flag(8));
					intent.putExtra("retweeted", true);
					sendBroadcast(intent, "com.syvitix.android.permission.ACCESS_DATA");
				}
				Toast.makeText(RepostActivity.this, R.string.repost_done, Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void fail(int ecode, String emsg){
				// Code -1 gets err_text and any other code gets the general error text.
				Toast.makeText(RepostActivity.this, ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}
}
