/*
 * Full-screen activity that shows a live preview from camera 0. onCreate opens the camera through
 * CameraHolder and adds a CameraPreview to a FrameLayout. onPause releases the camera. onResume
 * reopens it and gives the new instance to the same preview, but only when the earlier release
 * succeeded.
 */
package com.syvitix.android.mediapicker.camera;

import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.utils.Loggable;

public class CameraActivity extends ActivityClassProvider {
    private Camera camera;
    private FrameLayout contentView;
    /**
     * True only after onPause released the camera without throwing. It stays false otherwise, so
     * onResume does not reopen the camera.
     */
    private boolean needResume;
    private CameraPreview preview;
    /**
     * Set from getScreenMinSize once, in onCreate.
     */
    private int rectSize;

    private void updateRectSize() {
        rectSize = getScreenMinSize();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 14) {
            getWindow().getDecorView().setSystemUiVisibility(1);
        }
        // CameraHolder returns null when opening fails, and the preview is then built with null.
        this.camera = CameraHolder.getCamera(0);
        this.contentView = new FrameLayout(this);
        this.contentView.setBackgroundColor(-15066598);
        this.preview = new CameraPreview(this, this.camera);
        this.contentView.addView(this.preview);
        updateRectSize();
        setContentView(this.contentView);
    }

    public void onPause() {
        super.onPause();
        try {
            this.camera.release();
            this.needResume = true;
        } catch (Throwable t) {
            Loggable.Error("Cannot release camera", t, new Object[0]);
            this.needResume = false;
        }
    }

    public void onResume() {
        super.onResume();
        try {
            if (this.needResume) {
                // Replaces the released instance, which must not be used again after release.
                this.camera = CameraHolder.getCamera(0);
                this.preview.setCamera(this.camera);
            }
        } catch (Throwable t) {
            Loggable.Error("Cannot access camera", t, new Object[0]);
        }
    }
}
