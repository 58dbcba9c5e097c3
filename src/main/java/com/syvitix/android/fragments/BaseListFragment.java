package com.syvitix.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvitix.android.R;
import com.syvitix.android.ui.EmptyView;
import com.syvitix.android.ui.ErrorView;

/**
 * A list screen: the list with its empty view, a progress bar shown until the first load and an
 * error view with a retry button. The views exist from onAttach on, so subclasses can set them up
 * there.
 */
public abstract class BaseListFragment extends SherlockFragment {
	protected ListView list;
	protected FrameLayout contentView;
	protected View contentWrap;
	protected View progress;
	protected ErrorView errorView;
	protected EmptyView emptyView;

	protected abstract String getEmptyText();

	protected ListView initListView(){
		return new ListView(getActivity());
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		contentView=new FrameLayout(activity);
		contentView.setBackgroundColor(0xffffffff);

		FrameLayout wrap=new FrameLayout(activity);
		list=initListView();
		wrap.addView(list);
		emptyView=EmptyView.create(activity);
		emptyView.setText(getEmptyText());
		wrap.addView(emptyView);
		list.setEmptyView(emptyView);
		// Hidden behind the progress bar until the first load shows it.
		wrap.setVisibility(View.GONE);
		contentWrap=wrap;
		contentView.addView(wrap);

		progress=new ProgressBar(activity);
		progress.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		contentView.addView(progress);

		errorView=(ErrorView)View.inflate(activity, R.layout.error, null);
		errorView.setVisibility(View.GONE);
		contentView.addView(errorView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		if(contentView.getParent()!=null)
			((ViewGroup)contentView.getParent()).removeView(contentView);
		return contentView;
	}
}
