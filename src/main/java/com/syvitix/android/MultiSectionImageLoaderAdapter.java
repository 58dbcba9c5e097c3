/*
 * Lays a sectioned model out as the flat position list of the base image-loading adapter: each
 * section gives an optional header row followed by its items. Flat positions are turned back into
 * a section and an item index before the section-aware abstract methods are called.
 */
package com.syvitix.android;

import android.graphics.Bitmap;

import com.syvitix.android.ui.ListImageLoaderAdapter;

public abstract class MultiSectionImageLoaderAdapter extends ListImageLoaderAdapter{

	public abstract int getSectionCount();
	public abstract boolean isSectionHeaderVisible(int section);
	public abstract int getItemCount(int section);
	public abstract int getImageCountForItem(int section, int index);
	public abstract String getImageURL(int section, int index, int imgid);
	
	/**
	 * Example: two sections with visible headers and 2 and 3 items give 1+2+1+3 = 7 rows.
	 */
	@Override
	public int getItemCount(){
		int count=0;
		int sectionCount=getSectionCount();
		for(int i=0;i<sectionCount;i++){
			if(isSectionHeaderVisible(i))
				count++;
			count+=getItemCount(i);
		}
		return count;
	}
	
	public int getSectionHeadersCount(){
		int count=0;
		int sectionCount=getSectionCount();
		for(int i=0;i<sectionCount;i++){
			if(isSectionHeaderVisible(i))
				count++;
		}
		return count;
	}
	
	// Maps a flat list position to {section, index in section}; index is -1 for a section header
	private int[] resolveIndex(int idx){
		int[] ret=new int[2];
		
		int sectionCount=getSectionCount();
		int index=0;
		for(int i=0;i<sectionCount;i++){
			if(isSectionHeaderVisible(i)){
				if(index==idx){
					ret[0]=i;
					ret[1]=-1;
					return ret;
				}
				index++;
			}
			// With headers and 2 and 3 items, flat 0 gives {0,-1}, 2 gives {0,1}, 3 gives {1,-1}
			// and 4 gives {1,0}; the start!=end check skips empty sections.
			int start=index;
			index+=getItemCount(i);
			int end=index;
			if(idx>=start && idx<end && start!=end){
				ret[0]=i;
				ret[1]=idx-start;
				break;
			}
		}
		
		// A position past the last row falls through and returns {0,0}.
		return ret;
	}
	
	@Override
	public String getImageURL(int index, int imgid){
		int[] idx=resolveIndex(index);
		// For a header row the subclass receives index -1.
		return getImageURL(idx[0], idx[1], imgid);
	}
	
	public void imageLoaded(int section, int index, int imgid, Bitmap bmp){};
	
	@Override
	public void imageLoaded(int index, int imgid, Bitmap bmp){
		int[] idx=resolveIndex(index);
		imageLoaded(idx[0], idx[1], imgid, bmp);
	}
	
	@Override
	public int getImageCountForItem(int index){
		int[] idx=resolveIndex(index);
		// Header rows have no images.
		if(idx[1]==-1)
			return 0;
		return getImageCountForItem(idx[0], idx[1]);
	}

}
