/*
 * Subclasses describe sections through the section-based abstract methods, and each flat
 * BaseAdapter method turns its position into a section and index with resolveIndex before
 * delegating. Header rows are TextViews styled by setHeaderStyle; they have their own view type,
 * no item, id -2, and are disabled so they cannot be clicked. Every lookup walks the sections from
 * the first, so its cost grows with the section count.
 */
package com.syvitix.android.ui;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvitix.android.Global;

/**
 * A list adapter made of sections, each with an optional header row followed by its items.
 * Rows are counted like MultiSectionImageLoaderAdapter counts them, so flat positions agree.
 */
public abstract class MultiSectionAdapter extends BaseAdapter{
	/**
	 * With getViewTypeCount at 2 plus the extra count, item types can be 0 and 2 up to 1 plus the
	 * extra count.
	 */
	private static final int HEADER_TYPE=1;

	public abstract int getSectionCount();
	public abstract int getItemCount(int section);
	public abstract View getView(int section, int pos, View convertView);
	public abstract long getItemId(int section, int pos);
	public abstract boolean isSectionHeaderVisible(int section);
	public abstract String getSectionTitle(int section);

	public int getExtraViewTypeCount(){
		return 0;
	}

	public int getItemViewType(int section, int pos){
		return 0;
	}

	public Object getItem(int section, int pos){
		return null;
	}

	public void setHeaderStyle(TextView tv){
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextColor(0xFF555555);
		tv.setBackgroundColor(0xFFE4E7EA);
		tv.setPadding(Global.scale(10), Global.scale(4), Global.scale(10), Global.scale(4));
	}

	/**
	 * Maps a flat position to {section, index in section}; the index is -1 for a header row.
	 */
	public int[] resolveIndex(int pos){
		// Sections of a shown header with 3 items, then a hidden header with 2: position 0 gives
		// {0, -1}, position 2 gives {0, 1}, position 4 gives {1, 0}.
		int index=0;
		for(int i=0;i<getSectionCount();i++){
			if(isSectionHeaderVisible(i)){
				if(index==pos)
					return new int[]{i, -1};
				index++;
			}
			int count=getItemCount(i);
			if(pos>=index && pos<index+count)
				return new int[]{i, pos-index};
			index+=count;
		}
		// Positions past the end fall back to the first item of section 0.
		return new int[]{0, 0};
	}

	public int getSectionForPosition(int pos){
		return resolveIndex(pos)[0];
	}

	@Override
	public int getCount(){
		int count=0;
		for(int i=0;i<getSectionCount();i++){
			if(isSectionHeaderVisible(i))
				count++;
			count+=getItemCount(i);
		}
		return count;
	}

	@Override
	public Object getItem(int pos){
		int[] idx=resolveIndex(pos);
		return idx[1]==-1 ? null : getItem(idx[0], idx[1]);
	}

	@Override
	public long getItemId(int pos){
		int[] idx=resolveIndex(pos);
		return idx[1]==-1 ? -2 : getItemId(idx[0], idx[1]);
	}

	@Override
	public int getViewTypeCount(){
		return 2+getExtraViewTypeCount();
	}

	@Override
	public int getItemViewType(int pos){
		int[] idx=resolveIndex(pos);
		return idx[1]==-1 ? HEADER_TYPE : getItemViewType(idx[0], idx[1]);
	}

	@Override
	public boolean areAllItemsEnabled(){
		return false;
	}

	@Override
	public boolean isEnabled(int pos){
		return resolveIndex(pos)[1]!=-1;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent){
		int[] idx=resolveIndex(pos);
		if(idx[1]!=-1)
			return getView(idx[0], idx[1], convertView);
		// Headers have their own view type, so a recycled header row is a TextView; anything else
		// gets a new one.
		TextView tv=convertView instanceof TextView ? (TextView)convertView : new TextView(parent.getContext());
		setHeaderStyle(tv);
		tv.setText(getSectionTitle(idx[0]));
		return tv;
	}
}
