/*
 * Wraps a run(T) callback that can be called in three ways: directly (exec), posted to the main
 * thread (post), or posted to an instance handler (postBack), which falls back to the main thread.
 * Each way sets hasExecuted before run actually happens.
 */
package com.syvitix.android.mediapicker.entries;

import android.os.Handler;
import android.os.Looper;

public abstract class ActionCallback<T> {
    private static Handler uiHandler;
    private Handler handler;
    private boolean hasExecuted;

    public abstract void run(T t);

    static {
        uiHandler = new Handler(Looper.getMainLooper());
    }

    public void exec(T t) {
        this.hasExecuted = true;
        run(t);
    }

    public boolean getHasExecuted() {
        return this.hasExecuted;
    }

    public void post(final T t) {
        this.hasExecuted = true;
        // The 1 ms delay makes run happen on a later main-looper pass, even when post is called
        // from the main thread.
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                ActionCallback.this.run(t);
            }
        }, 1);
    }

    public void postBack(final T t) {
        this.hasExecuted = true;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    ActionCallback.this.run(t);
                }
            });
        } else {
            post(t);
        }
    }
}
