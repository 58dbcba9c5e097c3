/*
 * Drives the picker through two caller options and checks the result intent each returns. One test
 * reopens earlier results for re-editing, unchecks one and expects only its index back as removed.
 * The other offers a completion option that needs a square and expects the chosen option plus the
 * crop's geometry.
 */
package com.syvitix.android.mediapicker;

import static com.syvitix.android.mediapicker.PickerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.syvitix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Re-editing earlier results, and the completion options, as a caller asks for them by extras. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w720dp-h1280dp")
public class PickerEditModeTest{
	@Test
	public void reEditReportsTheRemovedImage() throws Exception{
		String a1=Uri.fromFile(photo("Download", "e0.jpg", 600, 400, 0xff808020)).toString();
		String a2=Uri.fromFile(photo("Download", "e1.jpg", 600, 400, 0xff208080)).toString();
		// edit_index 1 opens the viewer on the second of the two images, and an image passed for
		// re-editing starts out checked.
		GalleryPickerActivity a=openViewer(new Intent().putStringArrayListExtra("edit_images", new ArrayList<String>(Arrays.asList(a1, a2))).putExtra("edit_index", 1));
		View root=a.getWindow().getDecorView();
		assertEquals(1, a.getGalleryContext().currentImageIndex);
		assertTrue(a.getGalleryContext().currentImage.getIsChecked());
		// The tap at (700, 28) on the 720-wide window unchecks the current image, as the next
		// assertion shows.
		tap(root, 700, 28);
		assertFalse(a.getGalleryContext().currentImage.getIsChecked());
		clickFooter(root, 292);
		settle();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result=shadowOf(a).getResultIntent();
		// Only index 1 was unchecked, so it alone is reported removed; nothing was changed or
		// added, so the updated indexes and the image list stay absent.
		assertEquals(Arrays.asList(1), result.getSerializableExtra("removed_indexes"));
		assertNull(result.getSerializableExtra("updated_indexes"));
		assertNull(result.getStringArrayListExtra("images"));
	}

	@Test
	public void optionNeedingASquareCropsFirst() throws Exception{
		File f=photo("Download", "o.jpg", 640, 480, 0xffa03060);
		GalleryPickerActivity a=openViewer(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))
				.putStringArrayListExtra("complete_single_options", new ArrayList<String>(Arrays.asList("Profile photo"))).putExtra("need_square", true));
		View root=a.getWindow().getDecorView();
		clickFooter(root, 292);
		AlertDialog options=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.picker_options_one), shadowOf(options).getTitle());
		// Picking the dialog's first row makes 0 the chosen_option reported below.
		options.getListView().performItemClick(options.getListView(), 0, 0);
		settle();
		clickFooter(root, 289);
		settle();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result=shadowOf(a).getResultIntent();
		assertEquals(0, result.getIntExtra("chosen_option", -1));
		assertTrue(result.getBooleanExtra("cropped", false));
		// The square is the short side of the 640x480 photo, 480, centred across its width: crop_x
		// is (640-480)/2 = 80.
		assertEquals(480, result.getIntExtra("crop_width", 0));
		assertEquals(640, result.getIntExtra("crop_image_width", 0));
		assertEquals(80, result.getIntExtra("crop_x", 0));
	}
}
