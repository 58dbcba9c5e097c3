/*
 * onMeasure measures every child and records its top-left corner, relative to the padding, in
 * positions, with one entry per child index including GONE children. onLayout only places children
 * at those stored offsets, so it relies on a measure pass having run since the children changed.
 * resetParams clears the stored offsets and requests a new pass. Children must carry
 * FlowLayout.LayoutParams, which the generate methods supply for XML and default cases.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Lays its children left to right and starts a new line when the width runs out or after a
 * child whose params have breakAfter. A floating child sits beside the taller child before it
 * without making the line taller; the children after it stack under it in the same column.
 * A width of MATCH_PARENT takes the whole line.
 */
public class FlowLayout extends ViewGroup {

	/**
	 * One {x, y} per child index, relative to the content area; the index must match getChildAt so
	 * onLayout places the right view.
	 */
	private ArrayList<int[]> positions=new ArrayList<int[]>();

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Space added after a child, to its right and below it; the vertical spacing counts toward
		 * the line height.
		 */
		public int horizontalSpacing, verticalSpacing;
		public boolean breakAfter, floating;

		public LayoutParams(){
			super(WRAP_CONTENT, WRAP_CONTENT);
		}

		public LayoutParams(int horizontalSpacing, int verticalSpacing){
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.horizontalSpacing=horizontalSpacing;
			this.verticalSpacing=verticalSpacing;
		}

		public LayoutParams(ViewGroup.LayoutParams p){
			super(p);
		}
	}

	public FlowLayout(Context context){
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Forgets the positions of the last layout, before the children are bound again.
	 */
	public void resetParams(){
		positions.clear();
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// Content width available to children. Under UNSPECIFIED the spec size means nothing, so a
		// large width stops wrapping; half of MAX_VALUE keeps x+w from overflowing.
		int width=MeasureSpec.getSize(widthMeasureSpec)-getPaddingLeft()-getPaddingRight();
		if(MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.UNSPECIFIED)
			width=Integer.MAX_VALUE/2;
		positions.clear();
		int x=0, y=0, lineHeight=0, maxRight=0;
		// floatX is the left edge of the open floating column, or -1 when none is open; floatY is
		// where the next child in that column goes.
		int floatX=-1, floatY=0;
		for(int i=0;i<getChildCount();i++){
			View child=getChildAt(i);
			if(child.getVisibility()==GONE){
				// A placeholder keeps positions aligned with child indexes.
				positions.add(new int[]{0, 0});
				continue;
			}
			LayoutParams lp=(LayoutParams)child.getLayoutParams();
			// MATCH_PARENT and fixed widths are exact, wrap content may take at most the content
			// width; heights are unbounded unless fixed.
			int cw=lp.width==ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : (lp.width>=0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST));
			int ch=lp.height>=0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(cw, ch);
			int w=child.getMeasuredWidth(), h=child.getMeasuredHeight();
			// A floating child placed while no column is open goes into the line normally and
			// opens a column under itself.
			if(floatX>=0 && lp.floating){
				// stacks in the floating column
				positions.add(new int[]{floatX, floatY});
				floatY+=h+lp.verticalSpacing;
				maxRight=Math.max(maxRight, floatX+w);
				// The line grows only when the column reaches below its current bottom: with the
				// line at y 0, a column ending at floatY 150 with spacing 10 needs a line height
				// of at least 140.
				lineHeight=Math.max(lineHeight, floatY-y-lp.verticalSpacing);
				if(lp.breakAfter){
					y+=lineHeight+lp.verticalSpacing;
					x=0;
					lineHeight=0;
					floatX=-1;
				}
				continue;
			}
			// Wraps only when the line already holds a child, so a child wider than the line still
			// gets a line of its own.
			if(x>0 && x+w>width){
				y+=lineHeight;
				x=0;
				lineHeight=0;
				floatX=-1;
			}
			positions.add(new int[]{x, y});
			maxRight=Math.max(maxRight, x+w);
			x+=w+lp.horizontalSpacing;
			if(lp.floating){
				// The column's left edge is this child's x, recovered after x moved past it.
				floatX=x-w-lp.horizontalSpacing;
				floatY=y+h+lp.verticalSpacing;
			}
			// lineHeight includes the vertical spacing, so adding it to y leaves the gap below the
			// line.
			lineHeight=Math.max(lineHeight, h+lp.verticalSpacing);
			if(lp.breakAfter || lp.width==ViewGroup.LayoutParams.MATCH_PARENT){
				y+=lineHeight;
				x=0;
				lineHeight=0;
				floatX=-1;
			}
		}
		// The last line is never closed in the loop, so its height is added here.
		int totalH=y+lineHeight+getPaddingTop()+getPaddingBottom();
		// A width that is not exact shrinks to the widest line, capped at the available width.
		int totalW=MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : Math.min(maxRight, width)+getPaddingLeft()+getPaddingRight();
		setMeasuredDimension(totalW, resolveSize(totalH, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		// Also bounded by positions.size, since children added after the last measure have no
		// entry.
		for(int i=0;i<getChildCount() && i<positions.size();i++){
			View child=getChildAt(i);
			if(child.getVisibility()==GONE)
				continue;
			int[] p=positions.get(i);
			int x=p[0]+getPaddingLeft(), y=p[1]+getPaddingTop();
			child.layout(x, y, x+child.getMeasuredWidth(), y+child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p){
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams(){
		return new LayoutParams();
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs){
		return new LayoutParams(new ViewGroup.LayoutParams(getContext(), attrs));
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p){
		return new LayoutParams(p);
	}
}
