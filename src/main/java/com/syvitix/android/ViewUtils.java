/*
 * Static helpers over view trees: a depth-first type search, the screen offset between two views,
 * a reflective read of a view's click listener, and recursive clipping switches.
 */
package com.syvitix.android;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {
	/**
	 * Tests the view itself before its children, in index order and depth first, so the first
	 * pre-order match wins; null if none.
	 */
	public static View findViewByType(View parent, Class<? extends View> cls){
		if(cls.isInstance(parent))
			return parent;
		if(parent instanceof ViewGroup){
			ViewGroup _parent=(ViewGroup) parent;
			for(int i=0; i<_parent.getChildCount(); i++){
				View v=findViewByType(_parent.getChildAt(i), cls);
				if(v!=null)
					return v;
			}
		}
		return null;
	}

	/**
	 * Difference of screen positions, negative when the view lies above or left of parent.
	 */
	public static Point getViewOffset(View view, View parent){
		int[] childLoc=new int[2];
		int[] parentLoc=new int[2];
		
		view.getLocationOnScreen(childLoc);
		parent.getLocationOnScreen(parentLoc);
		
		return new Point(childLoc[0]-parentLoc[0], childLoc[1]-parentLoc[1]);
	}
	
	/**
	 * Reads View's private listener storage by reflection; any failure, such as the method or
	 * field being absent on this platform, returns null, as does a view with no listener.
	 */
	public static View.OnClickListener getViewOnClickListener(View view){
		try{
			Method getListenerInfo = View.class.getDeclaredMethod("getListenerInfo");
			getListenerInfo.setAccessible(true);
			Object listenerInfo = getListenerInfo.invoke(view);				
			Field mOnClickListener = listenerInfo.getClass().getDeclaredField("mOnClickListener");
			mOnClickListener.setAccessible(true);
			return (View.OnClickListener) mOnClickListener.get(listenerInfo);
		}catch(Exception x){}
		return null;
	}
	
	/**
	 * Besides turning off clipping on each group, it clears fitsSystemWindows on every child of
	 * each group, leaves included, but not on v itself.
	 */
	public static void setNoFitRecursive(View v){
		if(!(v instanceof ViewGroup))
			return;
		ViewGroup vg=(ViewGroup)v;
		Log.d("vk", "Set no clip on "+vg);
		vg.setClipChildren(false);
		vg.setClipToPadding(false);
		for(int i=0;i<vg.getChildCount();i++){
			if(vg.getChildAt(i) instanceof ViewGroup)
				setNoFitRecursive(vg.getChildAt(i));
			vg.getChildAt(i).setFitsSystemWindows(false);
		}
	}
	
	/**
	 * Same clipping change as setNoFitRecursive, without touching fitsSystemWindows.
	 */
	public static void setNoClipRecursive(View v){
		if(!(v instanceof ViewGroup))
			return;
		ViewGroup vg=(ViewGroup)v;
		vg.setClipChildren(false);
		vg.setClipToPadding(false);
		for(int i=0;i<vg.getChildCount();i++){
			if(vg.getChildAt(i) instanceof ViewGroup){
				setNoClipRecursive(vg.getChildAt(i));
			}
		}
	}
}
