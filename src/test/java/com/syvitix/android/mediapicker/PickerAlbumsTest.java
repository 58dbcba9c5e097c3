/*
 * Robolectric tests drive GalleryPickerActivity against a fake MediaStore content provider. Before
 * each test, that provider is refilled with three Camera photos and two Download photos. Each test
 * starts the activity through launch(), which waits for the first album, settles and lays out the
 * window. The test then acts through the gallery context's album fragments, taps and footer
 * clicks, and finally reads the "images" string list from the activity's result intent.
 */
package com.syvitix.android.mediapicker;

import static com.syvitix.android.mediapicker.PickerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.mediapicker.entries.AlbumEntry;
import com.syvitix.android.mediapicker.utils.CameraUtils;
import com.syvitix.android.mediapicker.utils.SelectionContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

/** The default launch: the device's albums from MediaStore, an album's grid, and the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w720dp-h1280dp")
public class PickerAlbumsTest{
	/**
	 * Indexes match the IMG_n and dn file names, so assertions can refer to a particular photo.
	 */
	private File[] camera=new File[3];
	private File[] downloads=new File[2];

	@Before
	public void mediaStore() throws Exception{
		// The rows list is static and so shared across tests; without clearing it, each test would
		// add five more rows and the "3 photos" counts would fail.
		PickerMediaStore.rows.clear();
		String cameraDir=CameraUtils.getCameraDir();
		for(int n=0;n<3;n++){
			// Each photo gets its own red channel: for n=2 it is 0x30+0x80=0xb0, giving
			// 0xffb00060. The shift binds tighter than the OR, so the alpha and the 0x60 blue stay
			// intact.
			camera[n]=photo(cameraDir, "IMG_"+n+".jpg", 640, 480, 0xff000000|(0x30+0x40*n)<<16|0x60);
			// The last argument rises by 1000 per photo, so IMG_2 has the largest value of the
			// three.
			PickerMediaStore.add(100+n, 7, "Camera", camera[n], 1700000000000L+n*1000);
		}
		for(int n=0;n<2;n++){
			// Portrait 480x640 images, unlike the landscape Camera shots; for n=1 the colour is
			// 0xff2050ff.
			downloads[n]=photo("Download", "d"+n+".jpg", 480, 640, 0xff2080ff-0x3000*n);
			PickerMediaStore.add(200+n, 9, "Download", downloads[n], 1800000000000L+n*1000);
		}
		// Registered after the rows exist, so every query against MediaStore.AUTHORITY sees the
		// full set.
		Robolectric.setupContentProvider(PickerMediaStore.class, MediaStore.AUTHORITY);
	}

	private GalleryPickerActivity launch(Intent i) throws Exception{
		final GalleryPickerActivity a=Robolectric.buildActivity(GalleryPickerActivity.class, i.setClassName("com.syvitix.android", GalleryPickerActivity.class.getName())).setup().get();
		// Albums load asynchronously, so the test cannot look at the album list until index 0 is
		// filled in.
		waitFor(() -> a.getGalleryContext().albumsFragment.getAlbumByIndex(0)!=null);
		settle();
		layout(a.getWindow().getDecorView());
		return a;
	}

	/** Taps the check in a grid cell's corner, where a user selects without opening the photo. */
	private void tapCheck(GridView grid, int position){
		View image=((ViewGroup)grid.getChildAt(position)).getChildAt(0);
		// Taps 10 pixels in from the cell image's top-right corner.
		tap(image, image.getWidth()-10, 10);
	}

	@Test
	public void albumsCameraFirstThenPickUpToTheLimit() throws Exception{
		final GalleryPickerActivity a=launch(new Intent().putExtra("selection_limit", 2));
		View root=a.getWindow().getDecorView();
		AlbumEntry first=a.getGalleryContext().albumsFragment.getAlbumByIndex(0);
		assertEquals("Camera", first.getBucketName());
		assertTrue(first.getIsCamera());
		// Camera sorts first even though the Download rows carry larger values in the last add()
		// argument.
		assertEquals("3 photos", first.getCounter());
		assertEquals("2 photos", a.getGalleryContext().albumsFragment.getAlbumByIndex(1).getCounter());
		screenshot(root, "picker_albums");

		a.getGalleryContext().albumsFragment.onItemClick(0);
		settle();
		layout(root);
		GridView grid=a.getGalleryContext().currentAlbumFragment.getGridView();
		assertEquals(3, grid.getAdapter().getCount());
		// All three cells are tapped with a limit of 2, so the third tap must be refused.
		for(int n=0;n<3;n++)
			tapCheck(grid, n);
		settle();
		assertEquals(2, SelectionContext.getSelectedCount());
		assertFalse(a.getGalleryContext().currentAlbumFragment.getImageAt(2).getIsChecked());
		// the album keeps its flag, counters and preview through a parcel
		android.os.Parcel parcel=android.os.Parcel.obtain();
		first.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AlbumEntry back=AlbumEntry.CREATOR.createFromParcel(parcel);
		assertTrue(back.getIsCamera());
		assertEquals("3 photos", back.getCounter());
		assertEquals(first.getSelectedCount(), back.getSelectedCount());
		assertEquals(first.getSelectedCounter(), back.getSelectedCounter());
		// The preview must come back as the same object found at its index in the restored image
		// list, not as a separate copy.
		assertSame(back.getImages().get(first.getImages().indexOf(first.getPreview())), back.getPreview());

		clickFooter(root, 289);
		settle();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		ArrayList<String> images=shadowOf(a).getResultIntent().getStringArrayListExtra("images");
		assertEquals(2, images.size());
		assertTrue(images.contains(Uri.fromFile(camera[2]).toString()));
		assertTrue(images.contains(Uri.fromFile(camera[1]).toString()));
		// The result is ordered by age, so camera[1] precedes camera[2] even though both were
		// picked.
		assertEquals("older photos come first", Uri.fromFile(camera[1]).toString(), images.get(0));
	}

	/** As "Add photo" in an album opens it: single mode, where a tap on a cell opens the photo. */
	@Test
	public void singleModeTapOpensThePhotoAndReturnsIt() throws Exception{
		final GalleryPickerActivity a=launch(new Intent().putExtra("selection_limit", 1).putExtra("single_mode", true));
		View root=a.getWindow().getDecorView();
		// Index 1 is the two-photo Download album.
		a.getGalleryContext().albumsFragment.onItemClick(1);
		settle();
		layout(root);
		GridView grid=a.getGalleryContext().currentAlbumFragment.getGridView();
		// The first cell holds the newest photo, downloads[1], which the result check below
		// depends on.
		tap(((ViewGroup)grid.getChildAt(0)).getChildAt(0));
		// Returning before the viewer has loaded the image would make the screenshot and footer
		// click act on an empty viewer.
		waitFor(() -> a.showingViewer && a.getGalleryContext().currentImage!=null && a.getGalleryContext().currentImage.getIsImageLoaded());
		settle();
		screenshot(root, "picker_single");

		clickFooter(root, 292);
		settle();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("["+Uri.fromFile(downloads[1])+"]", shadowOf(a).getResultIntent().getStringArrayListExtra("images").toString());
	}

	@Test
	public void newPhotoFromTheCameraIsSelectedAndReturned() throws Exception{
		// The camera feature is turned on so the picker's capture path can run.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		final GalleryPickerActivity a=launch(new Intent());
		View root=a.getWindow().getDecorView();
		// This click must start an image-capture activity for result, as the next lines check.
		root.findViewById(272).performClick();
		Intent capture=shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera app writes its photo where the picker asked, through the content resolver.
		File shot=CameraUtils.getCurrentPhotoFile();
		File taken=photo("tmp", "taken.jpg", 640, 480, 0xffe0c020);
		java.io.OutputStream out=a.getContentResolver().openOutputStream((Uri)capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		out.write(java.nio.file.Files.readAllBytes(taken.toPath()));
		out.close();

		// The result carries no data intent, so the picker has to find the photo from the output
		// location it requested.
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
		waitFor(() -> a.showingViewer && a.getGalleryContext().currentImage!=null && a.getGalleryContext().currentImage.getIsImageLoaded());
		settle();
		assertTrue(a.getGalleryContext().currentImage.getPath().endsWith(shot.getAbsolutePath()));
		assertTrue(a.getGalleryContext().currentImage.getIsChecked());
		// Four images: the three seeded Camera photos plus the new shot.
		assertEquals(4, a.getGalleryContext().albumsFragment.getAlbumByIndex(0).getImages().size());

		clickFooter(root, 292);
		settle();
		ArrayList<String> images=shadowOf(a).getResultIntent().getStringArrayListExtra("images");
		// The new shot is checked automatically and comes back as the first entry.
		assertEquals(Uri.fromFile(shot).toString(), images.get(0));
	}
}
