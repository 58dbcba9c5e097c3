/*
 * Builds a padded frame with a centred spinner. setVisible hides the spinner with GONE while the
 * footer itself stays in place, and isVisible reports the last value set.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.syvitix.android.Global;

/**
 * The footer of a paged list: a spinner shown while the next page loads.
 */
public class LoadMoreFooterView extends FrameLayout{
	private ProgressBar progress;
	/**
	 * Starts true, matching the spinner, which is shown once created.
	 */
	private boolean visible=true;

	public LoadMoreFooterView(Context context){
		super(context);
		progress=new ProgressBar(context);
		int pad=Global.scale(10);
		setPadding(pad, pad, pad, pad);
		addView(progress, new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30), Gravity.CENTER));
	}

	public ProgressBar getProgressBar(){
		return progress;
	}

	public void setVisible(boolean visible){
		this.visible=visible;
		progress.setVisibility(visible ? VISIBLE : GONE);
	}

	public boolean isVisible(){
		return visible;
	}
}
