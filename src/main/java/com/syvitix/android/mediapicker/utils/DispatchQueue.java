package com.syvitix.android.mediapicker.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Thread that runs its own Looper; work passed to postRunnable or sendMessage runs on this thread
 * in posting order.
 */
public class DispatchQueue extends Thread {
    private Object handlerSyncObject;

    public Handler handler;

    public DispatchQueue(String threadName) {
        setName(threadName);
        this.handlerSyncObject = new Object();
    }

    public void postRunnable(Runnable runnable, int delay) {
        // Blocks the caller until run() has created the handler; the test and the wait share the
        // lock that run() notifies under. If the wait ends with handler still null, the work is
        // dropped without notice.
        try {
            synchronized (this.handlerSyncObject) {
                if (this.handler == null)
                    this.handlerSyncObject.wait();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (this.handler != null) {
            if (delay <= 0) {
                this.handler.post(runnable);
            } else {
                this.handler.postDelayed(runnable, (long) delay);
            }
        }
    }

    public void run() {
        // The handler must be created after prepare() so it binds to this thread's looper. loop()
        // does not return while the looper runs, so notify has to come before it.
        Looper.prepare();
        this.handler = new Handler();
        synchronized (this.handlerSyncObject) {
            this.handlerSyncObject.notifyAll();
        }
        Looper.loop();
    }

    public void sendMessage(Message msg, int delay) {
        try {
            synchronized (this.handlerSyncObject) {
                if (this.handler == null)
                    this.handlerSyncObject.wait();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (this.handler != null) {
            if (delay <= 0) {
                this.handler.sendMessage(msg);
            } else {
                this.handler.sendMessageDelayed(msg, (long) delay);
            }
        }
    }
}
