/*
 * Binds the footer row with comment, like and repost buttons for a NewsEntry and keeps its counts
 * current. getView attaches the click handlers and remembers the bound view; like changes the
 * entry right away and sends a WallLike request, whose callback either resends the latest choice,
 * rolls back on failure, or just redraws. The liking flag allows only one request in flight, and
 * refresh redraws only while the remembered view still belongs to this item.
 */
package com.syvitix.android.ui.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.Global;
import com.syvitix.android.Navigate;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.R;
import com.syvitix.android.RepostActivity;
import com.syvitix.android.api.WallLike;

/**
 * Comments, likes and reposts of a post. Liking works as in NewsItemView: the count changes at
 * once, one request runs at a time, and the last choice is sent when it differs from the reply.
 */
public class FooterPostDisplayItem extends PostDisplayItem {
	private NewsEntry e;
	private boolean commentsMode, showReposts;
	private boolean liking=false;
	/**
	 * The last view bound by getView; rows are recycled, so it can later belong to another item,
	 * which refresh checks through the view's tag.
	 */
	private View view;

	public FooterPostDisplayItem(NewsEntry e, boolean commentsMode, boolean showReposts){
		super(e.postID, e.ownerID);
		this.e=e;
		this.commentsMode=commentsMode;
		this.showReposts=showReposts;
	}

	@Override
	public int getType(){
		return 8;
	}

	@Override
	public View getView(final Context context, View v){
		if(v==null)
			v=View.inflate(context, R.layout.news_item_footer, null);
		// Tagging the view with this item lets refresh tell whether the view has been rebound to a
		// different footer since.
		view=v;
		v.setTag(this);
		// Listeners are set again on every bind because a recycled view still carries closures
		// over the previous item's entry.
		v.findViewById(R.id.post_comments).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Bundle args=new Bundle();
				args.putParcelable("entry", e);
				args.putBoolean("comment", true);
				Navigate.to("PostViewFragment", args, (Activity)context);
			}
		});
		v.findViewById(R.id.post_likes).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				like(!e.flag(8));
			}
		});
		v.findViewById(R.id.post_reposts).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent=new Intent(context, RepostActivity.class);
				intent.putExtra("post", (Parcelable)e);
				context.startActivity(intent);
			}
		});
		// The comments button shows when the entry's flag 2 is set, when it has comments, or in
		// comments mode; reposts are hidden for entry type 4 and whenever showReposts is off.
		v.findViewById(R.id.post_comments).setVisibility(e.flag(2) || e.numComments>0 || commentsMode ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.post_reposts).setVisibility(showReposts && e.type!=4 ? View.VISIBLE : View.GONE);
		update(v);
		return v;
	}

	private void update(View v){
		setCount((TextView)v.findViewById(R.id.post_comments), e.numComments);
		setCount((TextView)v.findViewById(R.id.post_likes), e.numLikes);
		setCount((TextView)v.findViewById(R.id.post_reposts), e.numRetweets);
		v.findViewById(R.id.post_likes).setSelected(e.flag(8));
		v.findViewById(R.id.post_reposts).setSelected(e.flag(4));
		((TextView)v.findViewById(R.id.post_likes)).setCompoundDrawablesWithIntrinsicBounds(e.flag(8) ? R.drawable.ic_post_liked : R.drawable.ic_post_like, 0, 0, 0);
		((TextView)v.findViewById(R.id.post_reposts)).setCompoundDrawablesWithIntrinsicBounds(e.flag(4) ? R.drawable.ic_post_reposted : R.drawable.ic_post_repost, 0, 0, 0);
	}

	/**
	 * Nonzero counts get their number with side padding 15; zero shows the icon alone with 20.
	 */
	private void setCount(TextView t, int n){
		int pr=Global.scale(15), pl=Global.scale(20);
		// A nonzero count also gets 10 of padding between icon and number; a zero count removes
		// that gap and shows the icon alone.
		if(n>0){
			t.setText(n+"");
			t.setCompoundDrawablePadding(Global.scale(10));
			t.setPadding(pr, 0, pr, 0);
		}else{
			t.setText("");
			t.setCompoundDrawablePadding(0);
			t.setPadding(pl, 0, pl, 0);
		}
	}

	private void refresh(){
		// A null view means getView never ran; a different tag means the row now shows another
		// post, so drawing this entry's counts there would be wrong.
		if(view!=null && view.getTag()==this)
			update(view);
	}

	/**
	 * For example, like then unlike before the reply: the flag becomes false and the count returns
	 * to its start, but the second call returns early; when the like reply arrives the flag
	 * differs from what was sent, so like(false) runs and sends the unlike.
	 */
	private void like(final boolean l){
		e.flag(8, l);
		if(l)
			e.numLikes++;
		else
			e.numLikes--;
		refresh();
		// The entry and the view are already updated; only the network call waits for the running
		// request to finish.
		if(liking)
			return;
		liking=true;
		new WallLike(l, e.ownerID, e.postID, false, e.type, 0, "").setCallback(new WallLike.Callback(){
			public void success(int likes, int reposts, int userReposted){
				// The server's like count replaces the local one; the repost count is taken only
				// from a like reply.
				e.numLikes=likes;
				if(l)
					e.numRetweets=reposts;
				liking=false;
				// If the user toggled again while this request ran, the current choice is sent
				// now; otherwise the server counts are shown.
				if(e.flag(8)!=l)
					like(e.flag(8));
				else
					refresh();
			}

			public void fail(int ecode, String emsg){
				// Roll back only when the flag still holds the value that was sent; if the user
				// already toggled back, flag and count already match the server's state.
				if(e.flag(8)==l){
					if(l)
						e.numLikes--;
					else
						e.numLikes++;
					e.flag(8, !l);
				}
				liking=false;
				if(view!=null)
					Toast.makeText(view.getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				refresh();
			}
		}).exec(view);
	}
}
