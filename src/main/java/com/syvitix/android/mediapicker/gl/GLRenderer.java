/*
 * Runs all GL work on one dedicated DispatchQueue thread, which builds and owns a single shared
 * GLRenderBuffer. instance creates that singleton on its first call and afterwards only posts a
 * resize to the queue. invoke posts work without waiting, invoke_async wraps it in drawFrame, and
 * invoke_sync blocks the caller until the work has run. The nested Renderer clears the surface to
 * grey on every frame.
 */
package com.syvitix.android.mediapicker.gl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.syvitix.android.mediapicker.utils.DispatchQueue;
import com.syvitix.android.mediapicker.utils.Loggable;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer {

    private GLRenderBuffer buffer;

    private DispatchQueue queue = new DispatchQueue("ImagePickerGLThread");

    private static GLRenderer instance = null;

    /**
     * Private so that every caller goes through the synchronized instance method.
     */
    private GLRenderer(final int width, final int height) {

        queue.start();
        // the buffer is created on the GL thread, which then owns it
        invoke(new Runnable() {
            @Override
            public void run() {
                buffer = new GLRenderBuffer(width, height);
                buffer.setRenderer(new GLRenderer.Renderer());
            }
        });

    }

    /**
     * Synchronized so that two first callers cannot each build their own GL thread and buffer.
     */
    synchronized static GLRenderer instance(int width, int height) {
        if (instance == null) {
            instance = new GLRenderer(width, height);
        } else {
            // Later calls return at once; the resize runs on the GL thread after the caller has
            // the instance.
            instance.updateSurface(width, height);
        }

        return instance;
    }

    private void updateSurface(final int width, final int height) {
        invoke(new Runnable() {
            @Override
            public void run() {
                // Skips the destroy-and-recreate cycle when the size has not changed.
                if (buffer.width != width || buffer.height != height) {
                    buffer.updateSurface(width, height);
                }
            }
        });
    }

    static class Renderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Half grey at half alpha; onDrawFrame fills the whole viewport with it.
            GLES20.glClearColor(0.5f, 0.5f, 0.5f, 0.5f);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }

    void invoke (final Runnable action) {
        // Zero delay: the action runs as soon as the GL thread reaches it.
        queue.postRunnable(action, 0);
    }

    void invoke_async (final Runnable action, boolean with_surface) {
        invoke(new Runnable() {
            @Override
            public void run() {
                buffer.drawFrame(action);
            }
        });
    }

    void invoke_sync (final Runnable action) {
        // Waiting on the semaphore from the GL thread itself would block the only thread that can
        // release it, so that case runs the action inline.
        if (!(Thread.currentThread() == queue)) {
            final Semaphore lock = new Semaphore(0);
            invoke(new Runnable() {
                @Override
                public void run() {
                    action.run();
                    // Released only after the action finishes, so acquire returns once the work is
                    // done.
                    lock.release();
                }
            });
            try {
                Loggable.ThreadBlock("GLRenderer, near 113");
                lock.acquire();
            } catch (Throwable e) {
                Loggable.GLWarn("Cannot block %s for GLRenderer.invoke_sync, something bad may happen", e, Thread.currentThread().getName());
            }
        } else {
            action.run();
        }
    }

    void invoke_sync (final Runnable action, boolean with_surface) {
        invoke_sync(new Runnable() {
            @Override
            public void run() {
                final long timeStart = System.currentTimeMillis();
                buffer.drawFrame(action);
            }
        });

    }

}
