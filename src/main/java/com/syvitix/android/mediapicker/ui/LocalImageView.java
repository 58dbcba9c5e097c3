/*
 * Shows a grid thumbnail or a filter preview, loaded asynchronously through LocalImageLoader, with
 * a fading pressed overlay on top. The bound entry is the shared state: each loader callback
 * checks it so a late result for a reused cell is ignored. The overlay alpha is set by the show
 * and hide methods and read only in onDraw.
 */
package com.syvitix.android.mediapicker.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;

import com.syvitix.android.mediapicker.entries.ActionCallback;
import com.syvitix.android.mediapicker.entries.ImageDataEntry;
import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.entries.ImageGestureListener;
import com.syvitix.android.mediapicker.entries.ImageTouchListener;
import com.syvitix.android.mediapicker.utils.LocalImageLoader;
import com.syvitix.android.mediapicker.utils.SelectionContext;

/**
 * A square thumbnail cell: the image centre-cropped inside the padding, with a pressed highlight
 * on top. Given a click listener it is a grid cell, taking taps through ImageTouchListener, and
 * outside single mode long presses and drags through ImageGestureListener.
 */
public class LocalImageView extends View {
    private static final int OVERLAY_COLOR = 0x9933B5E5;

    /**
     * Edge in pixels, used only to request filter previews.
     */
    private final int size;
    private AdapterView.OnItemClickListener onItemClickListener;

    private ImageEntry entry;
    private Bitmap bitmap;
    /**
     * 0 to 255, scaled by the overlay colour's own alpha at draw time.
     */
    private int overlayAlpha;
    private ValueAnimator overlayAnimator;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint overlayPaint = new Paint();
    private final Rect src = new Rect();
    private final Rect dst = new Rect();

    public LocalImageView(Context context, int size) {
        this(context, size, null);
    }

    public LocalImageView(Context context, int size, AdapterView.OnItemClickListener listener) {
        super(context);
        this.size = size;
        this.onItemClickListener = listener;
        setBackgroundColor(0xff222222);
        overlayPaint.setColor(OVERLAY_COLOR);

        if (listener != null) {
            ImageTouchListener touchListener = new ImageTouchListener();
            ImageGestureListener gestureListener = new ImageGestureListener().bindTouchListener(touchListener);
            GestureDetector detector = new GestureDetector(context, gestureListener);
            // The gesture listener posts its own long press; the detector's would stop the drag.
            detector.setIsLongpressEnabled(false);
            // In single mode the detector is left out, so the cell takes taps but no long presses
            // or drags.
            touchListener.setImageGestureListener(SelectionContext.getSingleMode() ? null : detector, gestureListener);
            setOnTouchListener(touchListener.toOnTouchListener());
        }
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /**
     * Shows the entry's thumbnail unless it is already shown and force is false. A thumbnail that
     * arrives after the cell was rebound to another entry is dropped.
     */
    public void display(ImageEntry image, boolean gridThumb, boolean force) {
        if (image == null) {
            entry = null;
            setBitmap(null);
            return;
        }
        // Already showing this entry: nothing to load unless the caller forces a reload.
        if (!force && entry == image && bitmap != null)
            return;
        // A new entry clears the old picture at once, so the cell is never shown with another
        // entry's thumbnail while loading.
        if (entry != image)
            setBitmap(null);
        entry = image;

        LocalImageLoader.instance().getThumbnailForImage(image, gridThumb, new ActionCallback<Object>() {
            @Override
            public void run(Object result) {
                if (result instanceof Bitmap) {
                    // A bare bitmap is matched by identity with the entry asked for; a data result
                    // is matched by image id against whatever entry is bound now.
                    if (entry == image)
                        setBitmap((Bitmap) result);
                } else if (result instanceof ImageDataEntry) {
                    ImageDataEntry data = (ImageDataEntry) result;
                    if (entry != null && entry.getImageId() == data.getImageId())
                        setBitmap(data.getBitmap());
                }
            }
        });
    }

    public void displayFilterPreview(int filterId) {
        // Clearing the entry makes any pending thumbnail callback fail both checks in display, so
        // it cannot overwrite the preview.
        entry = null;
        LocalImageLoader.instance().getPreviewForFilter(getContext(), filterId, size, new ActionCallback<Object>() {
            @Override
            public void run(Object result) {
                if (result instanceof Bitmap)
                    setBitmap((Bitmap) result);
            }
        });
    }

    public void displayOverlayView() {
        // Showing cancels a running fade so it cannot lower the alpha afterwards.
        if (overlayAnimator != null)
            overlayAnimator.cancel();
        overlayAlpha = 255;
        invalidate();
    }

    public void hideOverlayView(boolean animated) {
        if (overlayAnimator != null)
            overlayAnimator.cancel();
        // The fade needs ValueAnimator, available from API 11, and runs only when something is
        // visible; it starts from the current alpha over 150 ms.
        if (animated && overlayAlpha > 0 && Build.VERSION.SDK_INT >= 11) {
            overlayAnimator = ValueAnimator.ofInt(overlayAlpha, 0);
            overlayAnimator.setDuration(150);
            overlayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    overlayAlpha = (Integer) animation.getAnimatedValue();
                    invalidate();
                }
            });
            overlayAnimator.start();
        } else {
            overlayAlpha = 0;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft(), top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight(), height = getHeight() - top - getPaddingBottom();
        if (bitmap != null && !bitmap.isRecycled() && width > 0 && height > 0) {
            int bw = bitmap.getWidth(), bh = bitmap.getHeight();
            // Centre crop: the larger ratio fills the box and the excess is cut evenly. A 200x100
            // bitmap in a 100x100 box gives scale 1 and source rect 50,0,150,100.
            float scale = Math.max((float) width / bw, (float) height / bh);
            float sw = width / scale, sh = height / scale;
            src.set(Math.round((bw - sw) / 2f), Math.round((bh - sh) / 2f), Math.round((bw + sw) / 2f), Math.round((bh + sh) / 2f));
            dst.set(left, top, left + width, top + height);
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
        if (overlayAlpha > 0) {
            // Full overlayAlpha gives the colour's alpha 0x99 (153); 128 gives 76.
            overlayPaint.setAlpha(overlayAlpha * Color.alpha(OVERLAY_COLOR) / 255);
            // The overlay covers the padding too, unlike the image.
            canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
        }
    }
}
