/*
 * Runs a background Looper thread and lets other threads queue Runnables or Messages on it. run()
 * prepares the looper, publishes the handler, wakes any callers blocked on handlerSyncObject and
 * then loops. postRunnable and sendMessage both wait until the handler exists. They send at once
 * when the delay is zero or negative, and otherwise delay by that many milliseconds.
 */
package com.syvitix.android.background;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Looper thread whose handler is created in run(); callers must start() the thread before posting,
 * or the first post waits on handlerSyncObject until it runs.
 */
public class WorkerThread extends Thread {
    /**
     * Volatile because the null check before posting runs outside the lock and must see the
     * handler written in run().
     */
    public volatile Handler handler;
    private Object handlerSyncObject = new Object();

    public WorkerThread(String str) {
        super(str);
    }

    public void postRunnable(Runnable runnable, int i) {
        try {
            synchronized (this.handlerSyncObject) {
                // If the wait is interrupted, the exception is printed and the later null check
                // drops the runnable without posting it.
                while (this.handler == null)
                    this.handlerSyncObject.wait();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        if (this.handler != null) {
            if (i <= 0) {
                this.handler.post(runnable);
            } else {
                this.handler.postDelayed(runnable, i);
            }
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        // Created after Looper.prepare, so the handler is bound to this thread's looper. It must
        // be assigned before the notifyAll so that woken waiters see it non-null and leave their
        // loop.
        this.handler = new Handler();
        synchronized (this.handlerSyncObject) {
            this.handlerSyncObject.notifyAll();
        }
        Looper.loop();
    }

    public void sendMessage(Message message, int i) {
        try {
            synchronized (this.handlerSyncObject) {
                while (this.handler == null)
                    this.handlerSyncObject.wait();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        if (this.handler != null) {
            if (i <= 0) {
                this.handler.sendMessage(message);
            } else {
                this.handler.sendMessageDelayed(message, i);
            }
        }
    }
}
