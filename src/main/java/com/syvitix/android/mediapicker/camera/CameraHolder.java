/*
 * Opens a camera by id and rotates its display orientation by 90 degrees. If opening or rotating
 * throws, it logs the error and returns null.
 */
package com.syvitix.android.mediapicker.camera;

import android.hardware.Camera;
import android.os.Build;

import com.syvitix.android.mediapicker.utils.Loggable;

public class CameraHolder {
    public static Camera getCamera(int id) {
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            Camera camera = Camera.open(id);
            camera.setDisplayOrientation(90);
            return camera;
        } catch (Throwable t) {
            Loggable.Error("Cannot open camera", t, new Object[0]);
        }
        return null;
    }
}
