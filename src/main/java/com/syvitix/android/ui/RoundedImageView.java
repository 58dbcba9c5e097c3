/*
 * Renders the assigned drawable into a cached offscreen bitmap that is clipped to a rounded
 * rectangle, optionally with a centered overlay bitmap and a translucent bottom caption strip. The
 * setters store state and raise a dirty flag, and size changes raise it too. onDraw rebuilds the
 * cache only when the flag is set, then blits it at the padding offset. The image setters keep the
 * drawable in this class and do not call the ImageView versions, and onDraw never calls super.
 */
package com.syvitix.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syvitix.android.BitmapHack;
import com.syvitix.android.Global;
import com.syvitix.android.ImageCache;
import com.syvitix.android.R;

public class RoundedImageView extends ImageView {
	private float cornerRadius = 4;
	/**
	 * Dirty flag checked by onDraw; it starts true so the first draw with an image builds the
	 * cache.
	 */
	private boolean needRecreateBitmap = true;
	private Bitmap bitmap = null, overlay = null;
	private Drawable image;
	private String title = null;

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RoundedImageView(Context context) {
		super(context);
		init(context, null, 0);
	}

	private void init(Context ctx, AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			TypedArray a = ctx.obtainStyledAttributes(attrs,
					R.styleable.RoundedImageView, defStyle, 0);

			/*
			 * Read parameters from the xml file.
			 */
			cornerRadius = a.getDimensionPixelSize(0, 0);
			a.recycle();
		}

	}

	/**
	 * Works on the content area, which is the view size minus padding on each side, so that area
	 * must be positive for createBitmap to succeed.
	 */
	private void recreateBitmap() {
		try {
			int w = getWidth(), h = getHeight();
			int px = getPaddingRight();
			int px2 = getPaddingLeft();
			int py = getPaddingTop();
			int py2 = getPaddingBottom();
			// Each cached bitmap gets hackBitmap on creation and unhackBitmap before being
			// replaced or finalized, keeping the calls paired.
			if (Global.useBitmapHack && bitmap != null)
				BitmapHack.unhackBitmap(bitmap);
			bitmap = Bitmap.createBitmap(w - px - px2, h - py2 - py,
					Bitmap.Config.ARGB_8888);
			if (Global.useBitmapHack)
				BitmapHack.hackBitmap(bitmap);
			Canvas c = new Canvas(bitmap);
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, w - px2 - px, h - py2 - py);
			RectF rectF = new RectF(rect);
			paint.setAntiAlias(true);
			c.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.WHITE);
			c.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
			// SRC_IN keeps incoming pixels only where the white rounded rect is already opaque, so
			// the corners stay transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			paint.setFilterBitmap(true);

			if (image instanceof BitmapDrawable) {
				Bitmap img = ((BitmapDrawable) image).getBitmap();
				if (img != null) {
					Rect srcRect = new Rect();
					Rect dstRect;
					float ourAR = (w - px2 - px) / (float) (h - py2 - py);
					float imgAR = img.getWidth() / (float) img.getHeight();

					// Picks which axis to fit. With a 200x100 view (ratio 2) and a 100x100 image
					// (ratio 1), CENTER_CROP takes the else branch: scale 2, height 200, rows
					// -50..150, cropped top and bottom. Other scale types take this branch: scale
					// 1, width 100, columns 50..150, letterboxed.
					if (getScaleType() == ScaleType.CENTER_CROP ? (ourAR <= imgAR)
							: (ourAR > imgAR)) {
						float scale = rectF.height() / (float) img.getHeight();
						float wdt = scale * img.getWidth();
						dstRect = new Rect((int) (rectF.width() / 2f - wdt / 2),
								0, (int) (rectF.width() / 2f + wdt / 2),
								rect.height());
					} else {
						float scale = rectF.width() / (float) img.getWidth();
						float hgt = scale * img.getHeight();
						dstRect = new Rect(0, (int) (rectF.height() / 2f - hgt
								/ 2), rect.width(),
								(int) (rectF.height() / 2f + hgt / 2));
					}

					srcRect.set(0, 0, img.getWidth(), img.getHeight());
					c.drawBitmap(img, srcRect, dstRect, paint);
				}
			} else {
				// Non-bitmap drawables are rasterized at content size first so they pass through
				// the same masking paint.
				Bitmap tmp = Bitmap.createBitmap(w - px - px2, h - py2 - py,
						Bitmap.Config.ARGB_8888);
				image.setBounds(0, 0, w - px - px2, h - py2 - py);
				image.draw(new Canvas(tmp));
				c.drawBitmap(tmp, 0, 0, paint);
				tmp.recycle();
			}
			// Drawn with a null paint after masking, so the overlay is centered but not clipped to
			// the corners.
			if (overlay != null)
				c.drawBitmap(overlay, (w - px2 - px) / 2 - overlay.getWidth()
						/ 2, (h - py2 - py) / 2 - overlay.getHeight() / 2,
						null);

			if (title != null) {
				Paint pnt2 = new Paint();
				pnt2.setColor(0x80000000);
				pnt2.setAntiAlias(true);
				Paint pnt = new Paint();
				pnt.setTypeface(Global.regFont);
				pnt.setTextSize(Global.scale(12));
				pnt.setAntiAlias(true);
				pnt.setColor(0xffffffff);
				pnt.setShadowLayer(0.00000001f, 0, 1, 0xff000000);
				// Strip height is the text's ascent plus descent plus 6 scaled pixels of padding.
				int _h = (int) (-pnt.ascent() + pnt.descent()) + Global.scale(6);
				// Number of characters that fit in the content width less 10 scaled pixels.
				int l = pnt.breakText(title, true, w - px2 - px
						- Global.scale(10), null);
				// The rounded rect is clipped to the bottom cornerRadius band, which rounds only
				// the bottom corners. The plain rect below fills the rest of the strip with square
				// top edges.
				c.save();
				c.clipRect(new Rect(0, (int) (h - py - py2 - cornerRadius), w
						- px2 - px, h - py - py2));
				c.drawRoundRect(new RectF(0, h - py - py2 - _h, w - px - px2, h
						- py - py2), cornerRadius, cornerRadius, pnt2);
				c.restore();
				c.drawRect(0, h - py - py2 - _h, w - px - px2, (int) (h - py
						- py2 - cornerRadius), pnt2);
				// Truncated captions are left-aligned with an ellipsis; captions that fit are
				// centered.
				if (l < title.length()) {
					c.drawText(title.substring(0, l) + "...", Global.scale(3),
							h - py - py2 - _h - pnt.ascent()
									+ Global.scale(4), pnt);
				} else {
					c.drawText(title, (w - px2 - px) / 2 - pnt.measureText(title)/2,
							h - py - py2 - _h - pnt.ascent()
									+ Global.scale(4), pnt);
				}
			}
		} catch (Throwable e) {
			// Any failure, such as running out of memory or a non-positive content size, clears
			// the image cache's top level instead of propagating, leaving the bitmap field as it
			// was.
			ImageCache.clearTopLevel();
		}

	}

	public void finalize() {
		if (Global.useBitmapHack && bitmap != null)
			BitmapHack.unhackBitmap(bitmap);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		needRecreateBitmap = true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();

		int px = getPaddingRight();
		int px2 = getPaddingLeft();
		int py = getPaddingTop();
		int py2 = getPaddingBottom();

		if (image != null) {
			if (needRecreateBitmap) {
				recreateBitmap();
				// Cleared even when the rebuild failed, so a failure is not retried on every frame
				// until the next change.
				needRecreateBitmap = false;
			}
			if (bitmap != null)
				canvas.drawBitmap(bitmap, px2, py, null);
		}
	}

	/**
	 * Set the corner radius that you'd like the rectangle to have on all four
	 * corners.
	 */
	public void setCornerRadius(int r) {
		cornerRadius = r;
		needRecreateBitmap = true;
	}

	public void setImageBitmap(Bitmap bitmap) {
		// Wraps the bitmap so every image path goes through setImageDrawable and its dirty flag.
		setImageDrawable(new BitmapDrawable(bitmap));
	}

	public void setImageDrawable(Drawable drawable) {
		this.image = drawable;
		needRecreateBitmap = true;
		invalidate();
	}

	public void setImageResource(int resId) {
		setImageDrawable(getResources().getDrawable(resId));
	}

	public void setOverlay(Bitmap overlay) {
		this.overlay = overlay;
		needRecreateBitmap = true;
	}

	public void setTitle(String title) {
		this.title = title;
		needRecreateBitmap = true;
	}
}
