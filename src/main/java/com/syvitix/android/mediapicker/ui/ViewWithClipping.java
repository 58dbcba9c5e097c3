package com.syvitix.android.mediapicker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * An image that hides strips at its edges: clipTop and clipBottom pixels at the top and bottom,
 * clipHorizontal at each side. The viewer animates them to morph a grid thumbnail into the image.
 */
public class ViewWithClipping extends ImageView {
    private int clipTop, clipBottom, clipHorizontal;

    public ViewWithClipping(Context context) {
        super(context);
    }

    public void setClipTop(int value) {
        clipTop = value;
        invalidate();
    }

    public void setClipBottom(int value) {
        clipBottom = value;
        invalidate();
    }

    public void setClipHorizontal(int value) {
        clipHorizontal = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(clipHorizontal, clipTop, getWidth() - clipHorizontal, getHeight() - clipBottom);
        super.onDraw(canvas);
        canvas.restore();
    }
}
