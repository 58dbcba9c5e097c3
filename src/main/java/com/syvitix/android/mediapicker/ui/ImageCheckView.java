/*
 * Draws a round check mark sized to the view's padded box, its state set from outside by the grid
 * cell.
 */
package com.syvitix.android.mediapicker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.syvitix.android.mediapicker.providers.ActivityClassProvider;

/**
 * The check mark in a grid cell's corner, drawn inside the padding: a ring when unchecked, a
 * filled circle with a tick when checked. It takes no touches; the cell's gesture listener
 * hit-tests it.
 */
public class ImageCheckView extends View {
    private boolean isChecked;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();

    public ImageCheckView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean checked) {
        // No invalidate here, so the new state shows on the next draw the caller triggers.
        isChecked = checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the smaller padded side, so the mark stays round in a non-square view; no room
        // means nothing is drawn.
        float r = Math.min(w, h) / 2f;
        if (r <= 0)
            return;
        float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f;
        float stroke = ActivityClassProvider.dp(2);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isChecked ? 0xff33b5e5 : 0x44000000);
        // The radius is shrunk by half the stroke so the white ring's outer edge meets the box:
        // with a 40 px box and a 4 px stroke the circle has radius 18 and reaches 20.
        canvas.drawCircle(cx, cy, r - stroke / 2f, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xffffffff);
        canvas.drawCircle(cx, cy, r - stroke / 2f, paint);

        if (isChecked) {
            // The tick reuses the white stroke paint set for the ring just above.
            tick.reset();
            tick.moveTo(cx - r * 0.45f, cy);
            tick.lineTo(cx - r * 0.1f, cy + r * 0.35f);
            tick.lineTo(cx + r * 0.45f, cy - r * 0.3f);
            canvas.drawPath(tick, paint);
        }
    }
}
