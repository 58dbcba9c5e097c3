/*
 * Shows the signer of a community post as a signature-link attachment inside the plain wrapper row
 * that AudioPostDisplayItem.wrap provides, with no image of its own.
 */
package com.syvitix.android.ui.posts;

import android.content.Context;
import android.view.View;

import com.syvitix.android.SignatureLinkAttachment;

/**
 * The signer of a community post.
 */
public class SignaturePostDisplayItem extends PostDisplayItem {
	private SignatureLinkAttachment sig;

	public SignaturePostDisplayItem(int postID, int ownerID, SignatureLinkAttachment sig){
		super(postID, ownerID);
		this.sig=sig;
	}

	@Override
	public int getType(){
		return 7;
	}

	@Override
	public View getView(Context context, View view){
		return AudioPostDisplayItem.wrap(context, view, sig);
	}
}
