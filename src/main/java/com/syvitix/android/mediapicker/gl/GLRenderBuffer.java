/*
 * Creates an offscreen OpenGL ES 2 target: an EGL pbuffer surface with its own context, tied to
 * the thread that constructed it. The constructor calls initContext, which sets up the display and
 * config once; init then makes a context and surface of the requested size current. If no config
 * is found, filters are forced off and no context is made. After setRenderer, drawFrame clears the
 * surface and runs an action, and updateSurface rebuilds the surface for a new size; drawFrame and
 * setRenderer refuse any thread other than the owner, compared by name.
 */
package com.syvitix.android.mediapicker.gl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.Loggable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderBuffer {

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private static final int EGL_OPENGL_ES2_BIT = 4;

    public static final int EGL_SURFACE_SIZE = 1024;

    private static final boolean DumpConfigs = false;

    private static final String LoggingTag = "photo_picker_gl";

    private EGL10 mEGL;

    private EGLDisplay mEGLDisplay;

    private EGLConfig mEGLConfig;

    private EGLContext mEGLContext;

    private EGLSurface mEGLSurface;

    private GL10 mGL;

    /**
     * Set only through setRenderer; drawFrame throws while it is null.
     */
    GLSurfaceView.Renderer renderer;

    /**
     * Only the first init may force filters off after a GL error; later re-inits from
     * updateSurface never do.
     */
    private boolean first_initialization = true;

    /**
     * Name of the thread that ran the constructor, which owns the context made current there.
     */
    private String threadOwnerName = null;

    /**
     * Size of the surface from the last init that got past the config check; both stay 0 when no
     * config exists.
     */
    int width, height;


    public GLRenderBuffer(int width, int height) {
        this.threadOwnerName = Thread.currentThread().getName();
        initContext(width, height);
    }

    private EGLConfig chooseConfig() {
        // The array is filled as key/value pairs: eight pairs in slots 0 to 15, then a single
        // closing entry in slot 16.
        int[] attributes = new int[17];
        attributes[0] = 12339;
        attributes[1] = EGL10.EGL_PBUFFER_BIT;
        attributes[2] = 12352;
        attributes[3] = EGL_OPENGL_ES2_BIT;
        int index = 4;
        attributes[index] = 12326;
        index++;
        attributes[index] = 0;
        index++;
        attributes[index] = 12325;
        index++;
        attributes[index] = 0;
        index++;
        attributes[index] = 12324;
        index++;
        attributes[index] = 8;
        index++;
        attributes[index] = 12323;
        index++;
        attributes[index] = 8;
        index++;
        attributes[index] = 12322;
        index++;
        attributes[index] = 8;
        index++;
        attributes[index] = 12321;
        // Here index is 14, so these writes land in slots 15 and 16, the last two of the 17-slot
        // array.
        attributes[(index + 1)] = 8;
        attributes[(index + 2)] = 12344;
        int[] configsCount = new int[1];
        EGLConfig[] mConfigs = null;
        // The first pass passes no array and only asks how many configs match.
        this.mEGL.eglChooseConfig(this.mEGLDisplay, attributes, null, 0, configsCount);
        int configSize = configsCount[0];
        mConfigs = new EGLConfig[configSize];
        // The second pass fills an array of exactly that size; with zero matches the array is
        // empty and null is returned below.
        this.mEGL.eglChooseConfig(this.mEGLDisplay, attributes, mConfigs, configSize, configsCount);
        this.mEGLConfigs = mConfigs;
        dumpConfigs();
        if (mEGLConfigs.length <= 0) {
            return null;
        }
        return mEGLConfigs[0];
    }

    private EGLConfig mEGLConfigs[];


    private void dumpConfigs() {
    }

    private int getConfigAttrib(EGLConfig eglConfig, int attribute) {
        int[] a = new int[1];
        // Yields 0 when the query fails, so 0 is indistinguishable from a real attribute value of
        // 0.
        return (this.mEGL.eglGetConfigAttrib(this.mEGLDisplay, eglConfig, attribute, a) ? a[0] : 0);
    }

    private void init(int width, int height) {
        // No config means EGL could not offer a usable pbuffer, so rendering is skipped and
        // filters are turned off for the whole picker.
        if (mEGLConfig == null) {
            GalleryPickerUtils.instance();
            GalleryPickerUtils.setForceFiltersDisabled(true);
            return;
        }

        this.width = width;
        this.height = height;
        int[] surfaceAttribs = {
                EGL10.EGL_WIDTH, width,
                EGL10.EGL_HEIGHT, height,
                EGL10.EGL_NONE
        };
        // Requests an ES 2 context, matching the ES2 bit asked for in chooseConfig.
        int[] contextAttribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        mEGLContext = mEGL.eglCreateContext(mEGLDisplay, mEGLConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
        mEGLSurface = mEGL.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, surfaceAttribs);

        // The surface is used for both draw and read, so glReadPixels later reads from this
        // pbuffer unless a framebuffer is bound.
        mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
        mGL = (GL10) mEGLContext.getGL();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // Filters are only forced off when the first make-current reports a GL error.
        if (ResourceLoader.checkGlError("glMakeCurrent") && first_initialization) {
            GalleryPickerUtils.instance();
            GalleryPickerUtils.setForceFiltersDisabled(true);
        }
        first_initialization = false;
    }

    public void destroy() {
        // Display and config are kept, so init can build a new surface and context from them
        // afterwards.
        mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
        mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
    }

    public void drawFrame(Runnable action) {
        if (renderer == null) {
            throw new IllegalStateException("Renderer was not set");
        }

        // Only the thread that created the context may draw, since the context was made current on
        // it.
        if (!getThreadOwnerName().equals(Thread.currentThread().getName())) {
            throw new IllegalAccessError("Current thread cannot access this GLRenderBuffer");
        }

        // filters are disabled: run the action without rendering
        if (!GalleryPickerUtils.getAreFiltersSupported()) {
            action.run();
            return;
        }

        // The renderer draws first, so the action sees the cleared surface.
        renderer.onDrawFrame(mGL);
        action.run();
    }

    public String getThreadOwnerName() {
        return (threadOwnerName == null ? "" : threadOwnerName);
    }
    /**
     * Display and config are set up only once, guarded by mEGL. Every call creates a new context
     * and surface through init. EGL that cannot be reached at all counts as no config.
     */
    public void initContext(int width, int height) {
        // Receives the major and minor EGL version from eglInitialize; it is not read afterwards.
        int[] version = new int[2];
        if (mEGL == null) {
            try {
                // If anything fails after mEGL is assigned, the null guard above stops later calls
                // from retrying setup.
                mEGL = (EGL10)EGLContext.getEGL();
                mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                mEGL.eglInitialize(mEGLDisplay, version);
                mEGLConfig = chooseConfig();
            } catch (Throwable t) {
                Loggable.GLError("Cannot initialize EGL", t);
            }
        }

        init(width, height);

        ResourceLoader.checkGlError("Step after initialization");
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        if (!getThreadOwnerName().equals(Thread.currentThread().getName())) {
            throw new IllegalAccessError("Current is not owning this GLRenderBuffer");
        }

        this.renderer = renderer;
        // Must follow init, because it hands over the current mGL and the width and height that
        // init stored.
        this.renderer.onSurfaceCreated(mGL, mEGLConfig);
        this.renderer.onSurfaceChanged(mGL, width, height);
    }

    public void updateSurface(int width, int height) {
        // The old surface and context are destroyed before the size check, so a non-positive size
        // leaves the buffer with neither until a later call with a valid size.
        destroy();
        if (width <= 0 || height <= 0)
            return;

        init(width, height);
    }
}
