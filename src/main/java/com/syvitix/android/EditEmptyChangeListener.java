/*
 * Reports only changes between empty and non-empty text, calling onEmptyChanged once per change
 * rather than on every edit.
 */
package com.syvitix.android;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class EditEmptyChangeListener implements TextWatcher {
	
	/**
	 * Starts true, so a field that begins empty reports nothing until text appears.
	 */
	private boolean isEmpty=true;
	
	@Override
	public void afterTextChanged(Editable s){
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count){
		boolean empty=(s.length()==0);
		if(empty!=isEmpty){
			isEmpty=empty;
			onEmptyChanged(empty);
		}
	}
	
	public abstract void onEmptyChanged(boolean empty);
}
