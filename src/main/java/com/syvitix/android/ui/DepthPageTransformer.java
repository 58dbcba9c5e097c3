package com.syvitix.android.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages to the left slide as usual; the page to the right fades and shrinks to 0.75 in place.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE=0.75f;

	@Override
	public void transformPage(View page, float position){
		if(position<-1 || position>1){
			page.setAlpha(0f);
		}else if(position<=0){
			page.setAlpha(1f);
			page.setTranslationX(0f);
			page.setScaleX(1f);
			page.setScaleY(1f);
		}else{
			page.setAlpha(1f-position);
			// Counters the pager's own slide, so the page stays put while it fades.
			page.setTranslationX(page.getWidth()*-position);
			float scale=MIN_SCALE+(1f-MIN_SCALE)*(1f-position);
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}
}
