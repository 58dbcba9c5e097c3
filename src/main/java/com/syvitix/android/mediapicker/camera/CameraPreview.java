package com.syvitix.android.mediapicker.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syvitix.android.mediapicker.utils.Loggable;

/**
 * Shows the camera's live picture. The camera may be null when it could not be opened; the view
 * then stays empty.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /** Takes the camera reopened after a pause, and starts its preview if the surface is ready. */
    public void setCamera(Camera camera) {
        this.camera = camera;
        startPreview(getHolder());
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null || holder.getSurface() == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Throwable t) {
            Loggable.Error("Cannot start camera preview", t);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null)
            return;
        try {
            camera.stopPreview();
        } catch (Throwable t) {
            Loggable.Error("Cannot stop camera preview", t);
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
