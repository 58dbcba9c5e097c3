/*
 * Shows a single attachment of any other kind in its own row, reusing the plain-row wrapper from
 * AudioPostDisplayItem. It reports one image only when the attachment can give a URL, and routes a
 * loaded bitmap either to the image attachment or straight into an ImageView child.
 */
package com.syvitix.android.ui.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvitix.android.Attachment;
import com.syvitix.android.ImageAttachment;
import com.syvitix.android.StickerAttachment;

/**
 * Any other attachment in its own row (poll, document, place, wall post, sticker).
 */
public class CommonAttachmentPostDisplayItem extends PostDisplayItem {
	private Attachment a;

	public CommonAttachmentPostDisplayItem(int postID, int ownerID, Attachment a){
		super(postID, ownerID);
		this.a=a;
	}

	@Override
	public int getType(){
		return 6;
	}

	@Override
	public View getView(Context context, View view){
		return AudioPostDisplayItem.wrap(context, view, a);
	}

	@Override
	public int getImageCount(){
		// Counting goes through getImageURL, so an attachment without a URL, or a sticker whose
		// images array is empty, reports zero images and is never loaded.
		return getImageURL(0)!=null ? 1 : 0;
	}

	@Override
	public String getImageURL(int index){
		if(a instanceof ImageAttachment)
			return ((ImageAttachment)a).getImageURL();
		if(a instanceof StickerAttachment && ((StickerAttachment)a).images.length>0)
			return ((StickerAttachment)a).images[0];
		return null;
	}

	@Override
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache){
		// The wrapper row holds exactly one child, the attachment's view, so index is ignored and
		// child 0 is used.
		View child=((ViewGroup)view).getChildAt(0);
		if(child==null)
			return;
		// Image attachments draw or clear the bitmap themselves; for anything else an ImageView
		// child gets the bitmap directly, and a null bitmap clears it.
		if(a instanceof ImageAttachment){
			if(bmp!=null)
				((ImageAttachment)a).setImage(child, bmp, fromCache);
			else
				((ImageAttachment)a).clearImage(child);
		}else if(child instanceof ImageView){
			((ImageView)child).setImageBitmap(bmp);
		}
	}
}
