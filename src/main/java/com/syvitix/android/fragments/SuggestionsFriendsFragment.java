/*
 * Shows a centred spinner while FriendsGetSuggestions runs, then replaces it with a UserListView
 * of the suggested users, or shows a toast if the request fails. The frame is kept in a field so
 * that showUsers can swap its children once the callback arrives.
 */
package com.syvitix.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.view.Gravity;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.android.R;
import com.syvitix.android.UserListView;
import com.syvitix.android.UserProfile;
import com.syvitix.android.api.FriendsGetSuggestions;

import java.util.ArrayList;

/**
 * People the user may know (from the empty news feed); tapping one opens the profile.
 */
public class SuggestionsFriendsFragment extends SherlockFragment {
	private FrameLayout content;

	public SuggestionsFriendsFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b){
		getSherlockActivity().setTitle(R.string.find_friends);
		// Each onCreateView builds a new frame and starts a new request, so re-creating the view
		// fetches the suggestions again.
		content=new FrameLayout(getActivity());
		ProgressBar pb=new ProgressBar(getActivity());
		content.addView(pb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		new FriendsGetSuggestions(false).setCallback(new FriendsGetSuggestions.Callback(){
			@Override
			public void success(ArrayList<UserProfile> users){
				// The callback can arrive after the fragment has left its activity; getActivity()
				// is then null and the result is dropped.
				if(getActivity()==null)
					return;
				showUsers(users);
			}

			@Override
			public void fail(int ecode, String emsg){
				if(getActivity()==null)
					return;
				// An error code of -1 shows err_text; any other code shows the generic error
				// string.
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(getActivity());
		return content;
	}

	private void showUsers(ArrayList<UserProfile> users){
		Bundle args=new Bundle();
		args.putParcelableArrayList("users", users);
		args.putString("emptyText", getString(R.string.no_users));
		// Removing the spinner first leaves the list as the frame's only child.
		content.removeAllViews();
		// The list gets its rows from args: the users under "users", and under "emptyText" the
		// message shown when there are none.
		UserListView list=new UserListView(getActivity(), UserListView.TYPE_PREDEFINED, args);
		content.addView(list);
		// The list is filled only after it has been added to the frame.
		list.loadData();
	}
}
