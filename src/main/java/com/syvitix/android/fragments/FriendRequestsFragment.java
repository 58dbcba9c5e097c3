/*
 * Shows either friend requests or, when the "recommends" argument is true, only friend
 * recommendations. It uses one FriendRequestsView that is built and loaded in onAttach and
 * returned as the fragment's view.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.android.FriendRequestsView;
import com.syvitix.android.R;

public class FriendRequestsFragment extends SherlockFragment{
	private FriendRequestsView view;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		view=new FriendRequestsView(activity);
		// getArguments() must be non-null here. A missing "recommends" key reads as false, which
		// gives the friend-requests title.
		if(getArguments().getBoolean("recommends")){
			view.setOnlyRecommends(true);
			activity.setTitle(R.string.friends_recommend);
		}else{
			activity.setTitle(R.string.sett_friend_requests);
		}
		view.loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return view;
	}
}
