/*
 * Its Builder only passes the context on to the platform AlertDialog.Builder.
 */
package com.syvitix.android;

import android.content.Context;

public class VKAlertDialog{
	public static class Builder extends android.app.AlertDialog.Builder{
		public Builder(Context context){
			super(context);
		}
	}
}
