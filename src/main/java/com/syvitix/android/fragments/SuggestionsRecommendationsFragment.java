/*
 * Loads the community catalogue with groups.getCatalog (category_id 0) and shows it in the same
 * UserListView that lists people. Each catalogue item is copied into a UserProfile before display.
 * While the request runs, a centred spinner fills the frame; on success the list replaces it, and
 * on failure a toast appears and the spinner stays.
 */
package com.syvitix.android.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.R;
import com.syvitix.android.UserListView;
import com.syvitix.android.UserProfile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Communities recommended to the user (from the empty groups feed); tapping one opens it.
 */
public class SuggestionsRecommendationsFragment extends SherlockFragment {
	private FrameLayout content;

	public SuggestionsRecommendationsFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b){
		getSherlockActivity().setTitle(R.string.empty_find_groups);
		content=new FrameLayout(getActivity());
		content.addView(new ProgressBar(getActivity()), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		new APIRequest("groups.getCatalog").param("category_id", 0).handler(new APIRequest.APIHandler(){
			@Override
			public void success(JSONObject r){
				if(getActivity()==null)
					return;
				// The list is built up front, so a missing "response" or "items" still reaches
				// UserListView as an empty list.
				ArrayList<UserProfile> groups=new ArrayList<UserProfile>();
				JSONObject resp=r.optJSONObject("response");
				JSONArray items=resp!=null ? resp.optJSONArray("items") : null;
				// The null check sits in the loop condition, so an absent array runs the loop zero
				// times.
				for(int i=0;items!=null && i<items.length();i++){
					JSONObject o=items.optJSONObject(i);
					UserProfile p=new UserProfile();
					// The ID is stored negated, so a community with id 42 becomes uid -42 among
					// the profiles.
					p.uid=-o.optInt("id");
					p.fullName=o.optString("name");
					// Screens with displayDensity above 1 get photo_100 and others photo_50; a
					// missing key leaves photo null.
					p.photo=o.optString(Global.displayDensity>1 ? "photo_100" : "photo_50", null);
					groups.add(p);
				}
				Bundle args=new Bundle();
				args.putParcelableArrayList("users", groups);
				args.putString("emptyText", getString(R.string.no_groups));
				content.removeAllViews();
				UserListView list=new UserListView(getActivity(), UserListView.TYPE_PREDEFINED, args);
				content.addView(list);
				list.loadData();
			}

			@Override
			public void fail(int ecode, String emsg){
				// A response after the fragment has detached shows no toast; code -1 picks
				// err_text and any other picks error.
				if(getActivity()!=null)
					Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).exec(getActivity());
		return content;
	}
}
