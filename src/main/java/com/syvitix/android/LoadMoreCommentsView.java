/*
 * Footer row for loading more comments. setNumComments writes a plural-aware count into the label,
 * and showProgress swaps that label for a spinner while comments load, so only one of the two
 * shows at a time.
 */
package com.syvitix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LoadMoreCommentsView extends FrameLayout {
	public LoadMoreCommentsView(Context context){
		super(context);
	}
	public LoadMoreCommentsView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	public void setNumComments(int num){
		((TextView)findViewById(R.id.loadmore_text)).setText(Global.langPlural(R.array.wallview_comments, num, getResources()));
	}
	public void showProgress(boolean show){
		// INVISIBLE rather than GONE keeps the hidden child's space, so the row's size stays the
		// same when the label and spinner swap.
		findViewById(R.id.loadmore_progress).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.loadmore_text).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
	}
}
