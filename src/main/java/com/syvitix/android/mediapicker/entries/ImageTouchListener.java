/*
 * Handles taps on a grid image for the picker. It enables the base listener's delay-before-down
 * option, forwards cancellations to the bound ImageGestureListener and, in single mode, shows the
 * overlay while the finger is down and hides it on a cancel that is not immediate. A completed tap
 * plays a click and calls the view's item click listener with the holder's position.
 * setImageGestureListener must be called before events arrive, because the cancel handlers use the
 * gesture listener without a null check.
 */
package com.syvitix.android.mediapicker.entries;

import android.view.GestureDetector;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;

import com.syvitix.android.mediapicker.ui.LocalImageView;
import com.syvitix.android.mediapicker.ui.holders.ImageViewHolder;
import com.syvitix.android.mediapicker.utils.OnClickTouchListener;
import com.syvitix.android.mediapicker.utils.SelectionContext;

public class ImageTouchListener extends OnClickTouchListener {

    private ImageGestureListener gestureListener;

    public ImageTouchListener() {
        super();
        setUseDelayBeforeDown(true);
    }

    @Override
    protected void onCanceled(View v) {
        super.onCanceled(v);
        gestureListener.onCanceled();
    }

    @Override
    public void onTapCanceled(View v, boolean immediate) {
        gestureListener.cancelLongPress();
        if (SelectionContext.getSingleMode()) {
            LocalImageView imageView = (LocalImageView)v;
            // An immediate cancel leaves the overlay visible.
            if (imageView.getOnItemClickListener() != null && !immediate) imageView.hideOverlayView(true);
        }
    }

    @Override
    public void onTapCompleted(View v) {
        LocalImageView imageView = (LocalImageView) v;
        if (imageView.getOnItemClickListener() != null) {
            ImageViewHolder holder = (ImageViewHolder) ((View)imageView.getParent()).getTag();
            int position = holder.getPosition();
            if (!SelectionContext.getSingleMode()) {
                // Outside single mode the overlay is shown on completion instead of at tap start.
                imageView.displayOverlayView();
            }
            imageView.playSoundEffect(SoundEffectConstants.CLICK);
            imageView.getOnItemClickListener().onItemClick(holder == null ? null : (AdapterView<?>) holder.wrap.getParent(), imageView, position, imageView.getId());
        }
    }

    @Override
    public void onTapStarted(View v) {
        if (SelectionContext.getSingleMode()) {
            LocalImageView image = (LocalImageView) v;
            if (image.getOnItemClickListener() != null) image.displayOverlayView();
        }
    }

    public void setImageGestureListener(GestureDetector detector, ImageGestureListener listener) {
        setGestureDetector(detector);
        gestureListener = listener;
    }
}
