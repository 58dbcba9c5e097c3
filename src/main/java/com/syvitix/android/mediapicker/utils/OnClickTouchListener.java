/*
 * Tracks one touch per view from down to up or cancel and reports it through three abstract
 * callbacks plus the onCanceled hook. State from the down event (tracking, started, the down point
 * and a posted delayed press) is read by the later events and by dropTouch. Each event goes to the
 * optional gesture detector before this class acts on it.
 */
package com.syvitix.android.mediapicker.utils;

import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the touches of a view into a press (onTapStarted), then a click (onTapCompleted) or a
 * cancel (onTapCanceled). The cancel flag is true when the press was never shown, so there is no
 * pressed look to undo. A set gesture detector sees every event first, and may drop the touch.
 */
public abstract class OnClickTouchListener implements View.OnTouchListener {
    /**
     * Below this API level onTapStarted and onTapCanceled are skipped; onTapCompleted and
     * onCanceled still run.
     */
    private int requiredApiVersion = 0;
    private boolean cancelOnViewMove;
    private boolean useDelayBeforeDown;
    private GestureDetector gestureDetector;

    private View currentView;
    /**
     * True from a down until the touch completes or is cancelled; false drops every later event of
     * that touch.
     */
    private boolean tracking;
    private boolean started;
    private float downX, downY;
    /**
     * Pending delayed press; null once the press has started or been cancelled.
     */
    private Runnable postedDown;

    public abstract void onTapStarted(View view);

    public abstract void onTapCompleted(View view);

    public abstract void onTapCanceled(View view, boolean immediate);

    protected void onCanceled(View view) {
    }

    public OnClickTouchListener setRequiredApiVersionForStateListeners(int version) {
        requiredApiVersion = version;
        return this;
    }

    public OnClickTouchListener setCancelOnViewMove(boolean cancel) {
        cancelOnViewMove = cancel;
        return this;
    }

    public void setUseDelayBeforeDown(boolean delay) {
        useDelayBeforeDown = delay;
    }

    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    public View getCurrentView() {
        return currentView;
    }

    public View.OnTouchListener toOnTouchListener() {
        return this;
    }

    /**
     * Ends the current touch without a click. The detector still gets the rest of its events.
     */
    public void dropTouch() {
        if (tracking && currentView != null) {
            cancel(currentView);
        }
    }

    private boolean stateListenersAllowed() {
        return Build.VERSION.SDK_INT >= requiredApiVersion;
    }

    private void start(View view) {
        postedDown = null;
        started = true;
        if (stateListenersAllowed())
            onTapStarted(view);
    }

    private void cancel(View view) {
        tracking = false;
        if (postedDown != null) {
            view.removeCallbacks(postedDown);
            postedDown = null;
        }
        onCanceled(view);
        if (stateListenersAllowed())
            onTapCanceled(view, !started);
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        // State is reset before the detector runs, so a detector that calls dropTouch during this
        // down ends the touch, and the switch below then sees tracking false.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            currentView = view;
            tracking = true;
            started = false;
            downX = event.getX();
            downY = event.getY();
        }

        if (gestureDetector != null)
            gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!tracking)
                    break;
                if (useDelayBeforeDown) {
                    postedDown = new Runnable() {
                        @Override
                        public void run() {
                            // Starts only while this runnable is still the pending press; a cancel
                            // or a newer down clears or replaces postedDown.
                            if (postedDown == this)
                                start(view);
                        }
                    };
                    // The press waits one tap timeout, so a touch that turns into a scroll never
                    // shows as pressed.
                    view.postDelayed(postedDown, ViewConfiguration.getTapTimeout());
                } else {
                    start(view);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && cancelOnViewMove) {
                    int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    // A move past the touch slop on either axis cancels: with a 16 px slop, 20 px
                    // sideways is enough.
                    if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop)
                        cancel(view);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    // The up must land inside the view's bounds, edges included; a 100 px wide
                    // view cancels an up at x 105.
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() <= view.getWidth() && event.getY() <= view.getHeight()) {
                        tracking = false;
                        // A tap quicker than the delay still shows its press before the click, so
                        // start always comes before onTapCompleted.
                        if (postedDown != null) {
                            view.removeCallbacks(postedDown);
                            start(view);
                        }
                        onTapCompleted(view);
                    } else {
                        cancel(view);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (tracking)
                    cancel(view);
                break;
        }
        // Every event is consumed, so the view keeps getting the rest of the gesture.
        return true;
    }
}
