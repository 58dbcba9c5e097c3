package com.syvitix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * A refreshable list over a MultiSectionAdapter that keeps the header of the topmost section
 * pinned at its top; the next section's header pushes it up.
 */
public class PinnedHeaderListView extends RefreshableListView{
	private TextView header;

	public PinnedHeaderListView(Context context){
		super(context);
		header=new TextView(context);
	}

	@Override
	public void dispatchDraw(Canvas canvas){
		super.dispatchDraw(canvas);
		ListAdapter a=getAdapter();
		if(a instanceof HeaderViewListAdapter)
			a=((HeaderViewListAdapter) a).getWrappedAdapter();
		if(!(a instanceof MultiSectionAdapter) || getChildCount()==0 || getRefreshOffset()!=0)
			return;
		MultiSectionAdapter adapter=(MultiSectionAdapter) a;
		int pos=getFirstVisiblePosition()-getHeaderViewsCount();
		if(pos<0 || pos>=adapter.getCount())
			return;
		int[] idx=adapter.resolveIndex(pos);
		if(!adapter.isSectionHeaderVisible(idx[0]))
			return;
		// The header row itself is at the top and fully shown: nothing to pin.
		if(idx[1]==-1 && getChildAt(0).getTop()>=0)
			return;
		adapter.setHeaderStyle(header);
		header.setText(adapter.getSectionTitle(idx[0]));
		int w=getWidth()-getPaddingLeft()-getPaddingRight();
		header.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		header.layout(0, 0, w, header.getMeasuredHeight());
		int top=0;
		// The next visible section header pushes the pinned one up.
		for(int i=1;i<getChildCount() && pos+i<adapter.getCount();i++){
			int[] next=adapter.resolveIndex(pos+i);
			if(next[1]==-1){
				int childTop=getChildAt(i).getTop();
				if(childTop<header.getMeasuredHeight())
					top=childTop-header.getMeasuredHeight();
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		header.draw(canvas);
		canvas.restore();
	}
}
