/*
 * Stores only a width and height.
 */
package com.syvitix.android.mediapicker.gl;

public class GLTextureFast {

    int width, height;
}
