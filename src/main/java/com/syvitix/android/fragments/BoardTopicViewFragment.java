package com.syvitix.android.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.R;

/**
 * The comments of a board topic (args "gid", "tid", "title"), starting at the page given by
 * "offset" (the last page when opened from the feed); earlier pages load on demand.
 */
public class BoardTopicViewFragment extends PostViewFragment {
	private int gid, tid;

	public BoardTopicViewFragment(){
	}

	@Override
	protected void init(){
		gid=getArguments().getInt("gid");
		tid=getArguments().getInt("tid");
		offset=getArguments().getInt("offset", 0);
		getSherlockActivity().setTitle(R.string.topic);
	}

	@Override
	protected View createHeader(LayoutInflater inflater){
		CharSequence title=getArguments().getCharSequence("title");
		if(title==null)
			return null;
		TextView t=new TextView(getActivity());
		t.setText(title);
		t.setTextSize(18);
		t.setTextColor(0xff222222);
		t.setPadding(Global.scale(12), Global.scale(10), Global.scale(12), Global.scale(10));
		return t;
	}

	@Override
	protected APIRequest getCommentsRequest(int offset, int count){
		return new APIRequest("board.getComments").param("group_id", gid).param("topic_id", tid).param("offset", offset).param("count", count).param("extended", 1);
	}

	@Override
	protected APIRequest getAddCommentRequest(String text){
		return new APIRequest("board.createComment").param("group_id", gid).param("topic_id", tid).param("message", text);
	}

	@Override
	protected void onCommentAdded(){
	}
}
