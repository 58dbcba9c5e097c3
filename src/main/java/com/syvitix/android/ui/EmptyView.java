/*
 * Wraps an inflated empty-state layout that holds a text and a button found by id, with setters
 * for their text, visibility and click handling.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitix.android.R;

public class EmptyView extends LinearLayout{

	public EmptyView(Context context) {
		super(context);
	}
	
	public EmptyView(Context context, AttributeSet attributes){
		super(context, attributes);
	}

	public EmptyView(Context context, AttributeSet attributes, int style){
		super(context, attributes, style);
	}
	
	public static EmptyView create(Context context){
		// The root of R.layout.empty must be an EmptyView or this cast fails; the view is centred
		// full-width in a FrameLayout, with the button hidden until setButtonVisible(true).
		EmptyView v=(EmptyView) View.inflate(context, R.layout.empty, null);
		v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		v.findViewById(R.id.empty_button).setVisibility(View.GONE);
		return v;
	}
	
	/**
	 * Each setter looks its child up by id on every call, so it works only after a layout with
	 * empty_text and empty_button has been inflated into this view.
	 */
	public void setText(int res){
		((TextView)findViewById(R.id.empty_text)).setText(res);
	}

	public void setText(CharSequence text){
		((TextView)findViewById(R.id.empty_text)).setText(text);
	}

	public void setButtonText(int res){
		((TextView)findViewById(R.id.empty_button)).setText(res);
	}
	
	public void setButtonText(CharSequence text){
		((TextView)findViewById(R.id.empty_button)).setText(text);
	}
	
	public void setButtonVisible(boolean v){
		findViewById(R.id.empty_button).setVisibility(v ? View.VISIBLE : View.GONE);
	}
	
	public void setOnBtnClickListener(View.OnClickListener l){
		findViewById(R.id.empty_button).setOnClickListener(l);
	}
	
	
}
