/*
 * Tests several custom views and helpers on their own, without activities or a server:
 * PaginationView taps, DisableableViewPager's touch gate, RoundedImageView's corner clipping,
 * IconBgDrawable's icon placement and padding, and EditEmptyChangeListener's change reports.
 * layout gives a view exact bounds so drawing and hit-testing use known coordinates, and down
 * builds a touch at y 10. Native graphics mode makes drawing produce real pixels, which the
 * rounded image test reads back.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvitix.android.ui.DisableableViewPager;
import com.syvitix.android.ui.PaginationView;
import com.syvitix.android.ui.RoundedImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The shared views and helpers that no screen uses yet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreWidgetsTest{
	private final Context ctx=RuntimeEnvironment.getApplication();

	/**
	 * Exact measure specs force the size whatever the view would prefer, and laying out at 0,0
	 * makes touch x equal view x.
	 */
	private static void layout(View v, int w, int h){
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	private static MotionEvent down(float x){
		// Only ACTION_DOWN is sent; the tests rely on a down event alone to trigger selection or
		// touch handling.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 10, 0);
	}

	@Test
	public void paginationTapsSelectFirstAndLastPage(){
		final List<Integer> picked=new ArrayList<Integer>();
		PaginationView p=new PaginationView(ctx);
		p.setPageCount(20);
		p.setCurrentPage(5);
		p.setListener(new PaginationView.Listener(){
			public void onPageSelected(int page){
				picked.add(page);
			}
		});
		layout(p, 600, 100);
		// The view is drawn once before the taps, so hit-testing uses the same geometry a user
		// would see on screen.
		p.draw(new Canvas(Bitmap.createBitmap(600, 100, Bitmap.Config.ARGB_8888)));
		// The box sits at the right edge: its leftmost slot is « (page 1), its rightmost » (the last page).
		for(int x=0;x<600 && picked.isEmpty();x++)
			p.onTouchEvent(down(x));
		assertEquals(Integer.valueOf(1), picked.get(0));
		picked.clear();
		// The rightmost slot sits inside a right margin of Global.scale(3) pixels, and 2 more
		// pixels in keeps the tap inside it; if scale(3) were 6, the tap would land at x 592.
		p.onTouchEvent(down(600-Global.scale(3)-2));
		assertEquals(Integer.valueOf(20), picked.get(0));
	}

	@Test
	public void disabledPagerIgnoresTouches(){
		DisableableViewPager pager=new DisableableViewPager(ctx);
		pager.setAdapter(new PagerAdapter(){
			public int getCount(){
				return 2;
			}

			public boolean isViewFromObject(View v, Object o){
				return v==o;
			}

			public Object instantiateItem(ViewGroup c, int pos){
				View v=new View(c.getContext());
				c.addView(v);
				return v;
			}

			public void destroyItem(ViewGroup c, int pos, Object o){
				c.removeView((View)o);
			}
		});
		layout(pager, 400, 400);
		// An enabled pager with two pages claims the down event; after setEnabled(false) both
		// onTouchEvent and onInterceptTouchEvent return false, so the touch is not taken.
		assertTrue(pager.onTouchEvent(down(200)));
		pager.setEnabled(false);
		assertFalse(pager.onTouchEvent(down(200)));
		assertFalse(pager.onInterceptTouchEvent(down(200)));
	}

	@Test
	public void roundedImageCutsCorners(){
		// With a 20px radius on a 100x100 view, pixel (1,1) lies outside the corner arc and stays
		// transparent, while (50,1) on the top edge and (50,50) in the centre keep the stretched
		// red bitmap.
		RoundedImageView v=new RoundedImageView(ctx, Robolectric.buildAttributeSet().addAttribute(R.attr.cornerRadius, "20px").build());
		Bitmap red=Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xFFFF0000);
		v.setImageDrawable(new BitmapDrawable(ctx.getResources(), red));
		layout(v, 100, 100);
		Bitmap out=Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(out));
		assertEquals(0, out.getPixel(1, 1));
		assertEquals(0xFFFF0000, out.getPixel(50, 50));
		assertEquals(0xFFFF0000, out.getPixel(50, 1));
	}

	@Test
	public void iconBgCentresIconAndPadsContent(){
		ShapeDrawable icon=new ShapeDrawable();
		icon.setIntrinsicWidth(24);
		icon.setIntrinsicHeight(24);
		IconBgDrawable d=new IconBgDrawable(icon);
		// In 200x40 bounds the 24x24 icon is pinned left and centred vertically: top = (40-24)/2 =
		// 8, giving 0,8,24,32. The content padding starts after the icon plus a gap of
		// Global.scale(5).
		d.setBounds(0, 0, 200, 40);
		assertEquals(new Rect(0, 8, 24, 32), icon.getBounds());
		Rect pad=new Rect();
		d.getPadding(pad);
		assertEquals(24+Global.scale(5), pad.left);
		// bounds lower than the icon grow to its height
		d.setBounds(0, 0, 200, 10);
		assertEquals(new Rect(0, 0, 24, 24), icon.getBounds());
	}

	@Test
	public void editEmptyReportsOnlyChanges(){
		final List<Boolean> got=new ArrayList<Boolean>();
		EditText e=new EditText(ctx);
		e.addTextChangedListener(new EditEmptyChangeListener(){
			public void onEmptyChanged(boolean empty){
				got.add(empty);
			}
		});
		// "a" reports false once, "ab" is still non-empty so nothing is reported, the first ""
		// reports true, and the second "" changes nothing: exactly two calls.
		e.setText("a");
		e.setText("ab");
		e.setText("");
		e.setText("");
		assertEquals(2, got.size());
		assertFalse(got.get(0));
		assertTrue(got.get(1));
	}
}
