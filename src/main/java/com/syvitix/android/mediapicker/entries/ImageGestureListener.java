/*
 * Turns touches on one grid cell into selection gestures. onDown records the touched cell's
 * position and column, the grid's column count and cell size, and the check-box bounds, then
 * schedules a 300 ms long press; onScroll, onLongPress and onSingleTapUp all read that state, so
 * onDown must succeed first. Dragging maps the finger offset to other cells and selects them, a
 * long press enters selection mode, and a tap inside the check area selects the cell. Outside
 * selection mode, grid scrolling is enabled only for mostly vertical drags, and it is enabled
 * again when the gesture is canceled.
 */
package com.syvitix.android.mediapicker.entries;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.syvitix.android.mediapicker.gallery.ImagesGridFragment;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.ui.holders.ImageViewHolder;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.Loggable;
import com.syvitix.android.mediapicker.utils.OnClickTouchListener;
import com.syvitix.android.mediapicker.utils.SelectionContext;

public class ImageGestureListener implements GestureDetector.OnGestureListener {

    OnClickTouchListener bindedTouchListener;

    /**
     * Whether the touched cell was checked at onDown; every selection made during the gesture
     * passes this mode.
     */
    boolean mode = false;
    int[] coords = new int[2];

    /**
     * index is the touched cell's adapter position, item its column, and lastIndex the last cell
     * reached by dragging, so a cell is handled once per visit.
     */
    int numColumns, cellSize, index = -1, item = -1, lastIndex = -1;
    int[] checkCoords = new int[2];
    /**
     * Right edge of the check-box tap area: one cell width plus 2 dp.
     */
    int checkBound = -1;

    CancellableRunnable postedLongPress;

    public ImageGestureListener bindTouchListener(OnClickTouchListener listener) {
        bindedTouchListener = listener;
        return this;
    }

    void cancelLongPress() {
        if (postedLongPress != null) {
            postedLongPress.cancel();
            postedLongPress = null;
        }
    }

    public void onCanceled() {
        cancelLongPress();
        SelectionContext.setScrollEnabled(true);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        boolean result = false;
        ImageViewHolder viewHolder = null;
        ImagesGridFragment igFragment = null;
        // A failure while finding the fragment or holder is logged and leaves result false, so the
        // gesture is ignored.
        try {
            igFragment = GalleryPickerUtils.sharedInstance.getGalleryContext().currentAlbumFragment;
            viewHolder = SelectionContext.getImageHolderFromView(((View)bindedTouchListener.getCurrentView().getParent()));
        } catch (Throwable x) {
            Loggable.Error("Error in onDown", x);
        }

        if (result = viewHolder != null && igFragment != null) {
            viewHolder.wrap.getLocationInWindow(coords);
            mode = SelectionContext.getIsCheckedFromView(viewHolder.image);
            numColumns = igFragment.getNumColumns();
            cellSize = igFragment.getColumnSize();
            index = viewHolder.getPosition();
            lastIndex = index;
            // Column of the touched cell, e.g. position 7 in a 3-column grid is column 1.
            item = index % numColumns;
            checkBound = cellSize + ActivityClassProvider.dp(2);
            checkCoords[0] = viewHolder.check.getLeft();
            checkCoords[1] = viewHolder.check.getBottom();
            postLongPress();
        }
        return result;
    }

    private void dropBindedTouch() {
        if (bindedTouchListener != null) {
            bindedTouchListener.dropTouch();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Cancels the timer and enables scrolling first, since this also runs from the posted
        // runnable with a null event.
        onCanceled();
        if (SelectionContext.enterSelectionMode(mode)) {
            // Dropping the bound touch keeps the click listener from also reporting this press as
            // a tap.
            dropBindedTouch();

            View view = getCurrentWrapper();
            SelectionContext.playSoundEffect(getCurrentView(), SelectionContext.performSelection(view, SelectionContext.getSelectionMode()), true);
        }
    }

    private View getCurrentWrapper() {
        return getCurrentView() == null ? null : (View)getCurrentView().getParent();
    }

    private View getCurrentView() {
        return bindedTouchListener == null ? null : bindedTouchListener.getCurrentView();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        cancelLongPress();

        // Event coordinates are relative to the touched view, so dividing by cellSize gives row
        // and column offsets. Example: 3 columns, cell size 100, touched index 4 in column 1; the
        // finger at x=150, y=-20 gives row -1, offset 1, target column 2 and newIndex 4-3+1=2.
        int x = (int)Math.floor(e2.getX()), y = (int)Math.floor(e2.getY());
        int row = (int)Math.floor((float)y / cellSize);
        int newItem = (int)Math.floor((float)x / cellSize);

        int tmpIndex = item + newItem;
        int newIndex = index + numColumns * row + newItem;
        // tmpIndex must stay within the columns so a drag past the grid edge does not wrap into
        // the neighbouring row.
        if (newIndex != index && newIndex != lastIndex && tmpIndex >= 0 && tmpIndex < numColumns) {
            lastIndex = newIndex;
            if (SelectionContext.enterSelectionMode(mode)) {
                select(index);
                SelectionContext.performSelection(newIndex, mode);
            } else {
                select(newIndex);
            }
        }

        // Scrolling is allowed only when vertical movement exceeds half the horizontal, e.g. dy 10
        // with dx 30 keeps it off.
        if (!SelectionContext.getIsInSelectionMode())
            SelectionContext.setScrollEnabled(Math.abs(distanceY) > Math.abs(distanceX / 2.f));

        // The scroll is consumed only in selection mode, leaving it to the grid otherwise.
        return SelectionContext.getIsInSelectionMode();
    }

    private void select(int index) {
        SelectionContext.playSoundEffect(bindedTouchListener.getCurrentView(), SelectionContext.performSelection(index, mode), false);
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        onCanceled();

        boolean result = false;
        int x = (int)Math.floor(e.getX()), y = (int)Math.floor(e.getY());
        // The tap counts only inside the check box: x from its left edge up to checkBound and y
        // above its bottom edge.
        if (result = (x < checkBound && x >= checkCoords[0]) && (y > 0 && y <= checkCoords[1])) {
            dropBindedTouch();
            select(index);
        }
        return result;
    }

    void postLongPress() {
        // Any earlier pending press is canceled first, so only one is scheduled at a time.
        cancelLongPress();

        if (getCurrentView() != null) {
            postedLongPress = new CancellableRunnable() {
                @Override
                public void run() {
                    onLongPress(null);
                }
            };
            getCurrentView().postDelayed(postedLongPress.toOnceRunnable(), 300);
        }
    }
}
