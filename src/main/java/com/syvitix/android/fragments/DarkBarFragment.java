/*
 * Gives the action bar and an optional badge view a black style while a subclass fragment is
 * attached, and restores the default blue-text style when it detaches. The badge is looked up in
 * the hosting activity each time and is skipped when that activity has none. onDetach also clears
 * every action bar tab.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.android.Global;
import com.syvitix.android.R;

public class DarkBarFragment extends SherlockFragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getSherlockActivity().getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_black));
		if(getActivity().findViewById(R.id.badge)!=null){
			getActivity().findViewById(R.id.badge).setBackgroundResource(R.drawable.badge_head_black);
			((TextView)getActivity().findViewById(R.id.badge)).setTextColor(0xff000000);
			// The badge's top padding is set to a scaled -1 while the other three sides keep their
			// current values; onDetach applies the same padding.
			getActivity().findViewById(R.id.badge).setPadding(getActivity().findViewById(R.id.badge).getPaddingLeft(), Global.scale(-1f), getActivity().findViewById(R.id.badge).getPaddingRight(), getActivity().findViewById(R.id.badge).getPaddingBottom());
		}
	}
	
	@Override
	public void onDetach() {
		// Tabs are removed and the style restored before super.onDetach, while the activity is
		// still reachable.
		getSherlockActivity().getSupportActionBar().removeAllTabs();
		getSherlockActivity().getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));
		if(getActivity().findViewById(R.id.badge)!=null){
			getActivity().findViewById(R.id.badge).setBackgroundResource(R.drawable.badge_head);
			((TextView)getActivity().findViewById(R.id.badge)).setTextColor(0xff3f6797);
			getActivity().findViewById(R.id.badge).setPadding(getActivity().findViewById(R.id.badge).getPaddingLeft(), Global.scale(-1f), getActivity().findViewById(R.id.badge).getPaddingRight(), getActivity().findViewById(R.id.badge).getPaddingBottom());
		}
		super.onDetach();
	}
	
}
