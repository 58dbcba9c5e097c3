package com.syvitix.android.mediapicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.ViewGroup;

import com.syvitix.android.mediapicker.camera.CameraActivity;
import com.syvitix.android.mediapicker.camera.CameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The built-in camera screen opens with its preview under Robolectric's camera, and survives a pause. */
@RunWith(RobolectricTestRunner.class)
public class PickerCameraActivityTest{
	@Test
	public void opensWithPreviewAndReopensCameraOnResume() throws Exception{
		ActivityController<CameraActivity> c=Robolectric.buildActivity(CameraActivity.class).setup();
		ViewGroup content=(ViewGroup)((ViewGroup)c.get().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content.getChildAt(0) instanceof CameraPreview);
		c.pause().resume().pause().resume();
		assertFalse(c.get().isFinishing());
		// the preview has the camera reopened on resume, not the one released on pause
		Field f=CameraPreview.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera=(Camera)f.get(content.getChildAt(0));
		assertFalse(shadowOf(camera).isReleased());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
	}
}
