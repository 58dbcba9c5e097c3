/*
 * Wraps an offscreen framebuffer whose only color attachment is a GLTexture, so drawing goes into
 * that texture. loadWithImage fills the texture from a bitmap and binds the target right away;
 * loadWithSize only allocates, so activate must be called before drawing. unload deletes the
 * framebuffer but not the texture.
 */
package com.syvitix.android.mediapicker.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.syvitix.android.mediapicker.utils.Loggable;

/*
 * Wrapper for single GL render target, based on texture.
 *
 */

public class GLTarget extends GLES20 {

    int width, height;

    GLTexture targetTexture;

    int gl_framebuffer[] = new int[1];

    public void activate() {
        // Binding the framebuffer and attaching the texture again on every call keeps the
        // attachment correct if the texture was replaced.
        glBindFramebuffer(GL_FRAMEBUFFER, gl_framebuffer[0]);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, targetTexture.texture(), 0);

        // The viewport is matched to the texture so that drawing covers it exactly.
        glViewport(0, 0, width, height);
    }

    public boolean check() {
        int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
        // Logs the framebuffer status; the method's result does not depend on it.
        Loggable.GLError("======== FRAMEBUFFER %d STATUS %d", gl_framebuffer[0], status);
        return true;
    }

    public void clear() {

    }

    /**
     * Returns false when the texture upload fails; the framebuffer name generated before that
     * stays allocated.
     */
    public boolean loadWithImage(Bitmap image) {
        width = image.getWidth();
        height = image.getHeight();
        Loggable.GLError("Width: %d, Height: %d", width, height);
        glGenFramebuffers(1, gl_framebuffer, 0);

        targetTexture = new GLTexture();
        if (!targetTexture.loadWithImage(image)) {
            return false;
        }

        activate();

        return true;
    }


    public void loadWithSize(int width, int height) {

        this.width = width;
        this.height = height;

        targetTexture = new GLTexture();
        targetTexture.loadWithSize(width, height);

        // The framebuffer is generated here but not bound; activate attaches the texture.
        glGenFramebuffers(1, gl_framebuffer, 0);
    }

    public GLTexture texture() {
        return targetTexture;
    }

    public void unload() {
        if (gl_framebuffer[0] != 0) {
            glDeleteFramebuffers(1, gl_framebuffer, 0);
            // A fresh zeroed array makes a second unload do nothing.
            gl_framebuffer = new int[1];
        }
    }
}
