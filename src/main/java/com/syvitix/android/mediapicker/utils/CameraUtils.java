/*
 * Starts the camera app with a fixed output file and keeps that file in one static field, which
 * the later helpers read to delete the photo or have it indexed. The field is set by launchCamera
 * and cleared by a failed launch or by deleteImage.
 */
package com.syvitix.android.mediapicker.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.syvitix.android.mediapicker.GalleryPickerActivity;
import com.syvitix.android.mediapicker.providers.ResourceProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Taking a photo with the device's camera app: the photo goes to a new file in the camera folder,
 * which is remembered until the result (request 100) comes back.
 */
public class CameraUtils {
    public static final int REQUEST_CODE = 100;

    private static File currentPhotoFile;

    public static boolean getDeviceHasCamera() {
        return ResourceProvider.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static void launchCamera(GalleryPickerActivity activity) {
        try {
            File dir = new File(getCameraDir());
            // The result of mkdirs is not checked; an existing folder is fine.
            dir.mkdirs();
            // The name is timestamped to the second with Locale.US, so its digits are ASCII
            // whatever the device locale.
            currentPhotoFile = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentPhotoFile));
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (Throwable t) {
            Loggable.Error("Cannot launch camera", t);
            currentPhotoFile = null;
            // A failed launch forgets the file and unlocks orientation, so the activity is not
            // left locked.
            activity.unblockOrientation();
        }
    }

    public static File getCurrentPhotoFile() {
        return currentPhotoFile;
    }

    public static void deleteImage() {
        if (currentPhotoFile != null) {
            // Both the file and the reference go, so a later addImageToGallery does nothing.
            currentPhotoFile.delete();
            currentPhotoFile = null;
        }
    }

    /**
     * Asks the media scanner to index the new photo, so it shows up in MediaStore.
     */
    public static void addImageToGallery(Context context) {
        if (currentPhotoFile != null)
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(currentPhotoFile)));
    }

    public static String getCameraDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").getAbsolutePath();
    }

    public static String getVKCameraDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Syvitix").getAbsolutePath();
    }

    public static boolean isExternalStorageMounted(boolean allowReadOnly) {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts only when the caller allows it.
        return Environment.MEDIA_MOUNTED.equals(state) || (allowReadOnly && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }
}
