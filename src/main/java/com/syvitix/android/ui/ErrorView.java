/*
 * Error panel over an inflated layout with a message, a retry button and an icon, all looked up by
 * id; the message gets a light typeface once inflation finishes.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitix.android.Global;
import com.syvitix.android.R;

public class ErrorView extends LinearLayout {

	public ErrorView(Context context) {
		super(context);
		init();
	}

	public ErrorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		
	}
	
	@Override
	public void onFinishInflate(){
		TextView txt=(TextView) findViewById(R.id.error_text);
		txt.setTypeface(Global.getRobotoLight());
	}
	
	public void setOnRetryListener(OnClickListener l){
		findViewById(R.id.error_button).setOnClickListener(l);
	}
	
	public void setErrorInfo(int code, String msg){
		((TextView)findViewById(R.id.error_text)).setText(code==-1 || msg==null ? getResources().getString(R.string.err_text) : msg);
	}
	
	public void setIsInline(boolean inline){
		// Inline removes the icon from layout. Otherwise it is shown.
		findViewById(R.id.error_icon).setVisibility(inline ? View.GONE : View.VISIBLE);
	}

}
