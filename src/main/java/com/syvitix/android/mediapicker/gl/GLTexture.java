/*
 * Holds one GL_RGBA 2D texture and copies pixels between it and Android bitmaps. loadWithImage
 * converts a bitmap's ARGB pixels into RGBA bytes and uploads them through loadWithSize, which
 * also serves to allocate an empty texture of a given size. readImage copies the currently bound
 * framebuffer back into a new bitmap, so it is read while its GLTarget is active. The width and
 * height from the last load size both the upload and the readback.
 */
package com.syvitix.android.mediapicker.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.syvitix.android.mediapicker.providers.LruCacheProvider;
import com.syvitix.android.mediapicker.utils.Loggable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class GLTexture extends GLES20 {

    int[] gl_texture = new int[1];

    int width, height;

    boolean failed = false;

    static ByteBuffer bitmapAsByteBuffer(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Shifting left 8 drops alpha and moves RGB to the top three bytes, then 0xFF fills
            // the low byte. For example 0x80FF0000 becomes 0xFF0000FF.
            pixels[i] = (pixels[i] << 8) | 0xFF; // ARGB -> RGBA with opaque alpha
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4);  // 4 channel
        // A fresh direct buffer is big-endian, and the int view shares that order, so 0xFF0000FF
        // is stored as bytes FF 00 00 FF, which is R, G, B, A as GL_RGBA expects.
        IntBuffer intBuffer = buffer.asIntBuffer();
        intBuffer.put(pixels);
        buffer.position(0);
        return buffer;
    }

    public boolean getFailed() {
        return failed;
    }

    public boolean loadWithImage(Bitmap image) {
        boolean ret = false;
        // Any failure, including an out-of-memory error on the pixel arrays, is logged and
        // reported as false.
        try {
            ByteBuffer buffer = bitmapAsByteBuffer(image);
            loadWithSize(image.getWidth(), image.getHeight(), buffer);
            ret = true;
        } catch (Throwable e) {
            Loggable.GLError("Cannot load with bitmap", e);
        }
        return ret;
    }

    public void loadWithSize(int width, int height) {
        loadWithSize(width, height, null);
    }

    public void loadWithSize(int width, int height, ByteBuffer bitmap) {

        this.width = width;
        this.height = height;

        // Texture unit 0 is selected before binding, so whatever texture that unit held is
        // replaced by this one.
        glActiveTexture(GLTextureUnitTemp);


        glGenTextures(1, gl_texture, 0);

        glBindTexture(GL_TEXTURE_2D, gl_texture[0]);

        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GLTextureFilter);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GLTextureFilter);

        // Clamping together with a filter that uses no mipmaps lets ES 2 sample textures whose
        // sides are not powers of two.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        // With a null buffer GL allocates storage of this size without filling it in.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, bitmap);
    }

    public Bitmap readImage() {
        Bitmap bitmap = null;
        try {
            final long timeStart = System.currentTimeMillis();
            // Four bytes per pixel, matching the GL_RGBA and GL_UNSIGNED_BYTE read below.
            final ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);

            pixelBuffer.order(ByteOrder.nativeOrder());
            pixelBuffer.position(0);

            final long timeMid1 = System.currentTimeMillis();

            // Reads from the framebuffer currently bound, not from this texture directly; GL
            // delivers the bottom row first.
            glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixelBuffer);
            final long timeMid2 = System.currentTimeMillis();

            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                final long timeMid3 = System.currentTimeMillis();
                // The bytes are copied unchanged, so the rows keep GL's bottom-first order.
                bitmap.copyPixelsFromBuffer(pixelBuffer);
            } catch (OutOfMemoryError e) {
                // Clearing the shared LRU cache frees memory for the caller's next attempt; this
                // call itself returns null.
                System.gc();
                LruCacheProvider.instance().clear();
                Loggable.GLError("OutOfMemoryError while working with filtered image", e);
                bitmap = null;
            }
            catch (Throwable e) {
                Loggable.GLError("Cannot read GL image", e);
                bitmap = null;
            }
        }
        catch (Throwable e) {
            Loggable.Error("Cannot read image in root", e);
            bitmap = null;
        }
        return bitmap;
    }

    public void setFailed() {
        failed = true;
    }

    public int[] size() {
        // Returns a new array each time, so callers may change it freely.
        return new int[]{width, height};
    }

    public int texture() {
        // 0 before the first load and after unload.
        return gl_texture[0];
    }

    public void unload() {
        if (gl_texture[0] != 0) {
            glDeleteTextures(1, gl_texture, 0);
            gl_texture = new int[1];
        }
    }

    /**
     * Nearest sampling, used for both minification and magnification.
     */
    public static final int GLTextureFilter = GL_NEAREST;

    public static final int GLTextureUnitTemp = GL_TEXTURE0;
}
