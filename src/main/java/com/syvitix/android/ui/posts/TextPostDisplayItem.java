/*
 * Binds a post's text row, keeping any spans in the CharSequence and choosing the hint or main
 * text colour per item, since a recycled row may come from a grey post.
 */
package com.syvitix.android.ui.posts;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.syvitix.android.R;

/**
 * The text of a post, grey when the post asks for it.
 */
public class TextPostDisplayItem extends PostDisplayItem {
	private CharSequence text;
	private boolean grey;

	public TextPostDisplayItem(int postID, int ownerID, CharSequence text, boolean grey){
		super(postID, ownerID);
		this.text=text;
		this.grey=grey;
	}

	@Override
	public int getType(){
		return 1;
	}

	@Override
	public View getView(Context context, View view){
		if(view==null)
			view=View.inflate(context, R.layout.news_item_text, null);
		TextView t=(TextView)view.findViewById(R.id.post_view);
		t.setTextColor(context.getResources().getColorStateList(grey ? R.color.hint : R.color.main_text));
		t.setText(text);
		return view;
	}
}
