/*
 * Runs the share flows from the app's send screens into the picker and on to the new post or the
 * uploader, against a stub API started once for the class. share builds the single-photo send
 * screen, stores the picker intent it started in started, and opens that picker. After the picker
 * finishes, receiveResult hands its result intent back to the send screen, which starts the next
 * screen or service. Every test logs in first so that the screens reach the stub.
 */
package com.syvitix.android.mediapicker;

import static com.syvitix.android.mediapicker.PickerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.android.Auth;
import com.syvitix.android.NewPostActivity;
import com.syvitix.android.NewsEntry;
import com.syvitix.android.PhotoAttachment;
import com.syvitix.android.R;
import com.syvitix.android.SendActivity;
import com.syvitix.android.SendToAlbumActivity;
import com.syvitix.android.UploaderService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import stub.ApiStub;

/** Photos shared into the app: the picker confirms one, or reviews several, and hands them on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w720dp-h1280dp")
public class PickerShareTest{
	/**
	 * One stub serves every test in the class, and each test registers the answers it needs.
	 */
	private static ApiStub stub;

	@BeforeClass
	public static void startStub(){
		stub=new ApiStub(new File("stubs/data")).start();
	}

	@AfterClass
	public static void stopStub(){
		stub.stop();
	}

	@Before
	public void logIn(){
		// Both the API and the OAuth URLs point at the stub.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_url", stub.getBaseUrl()).putString("oauth_url", stub.getBaseUrl()).commit();
		Auth.setData("token", "secret", 1, false);
	}

	/**
	 * The picker intent a send screen started, kept so that receiveResult can pair the result with
	 * its request.
	 */
	private Intent started;

	/** Shares one photo into the app; returns the picker the share screen started. */
	private GalleryPickerActivity share(SendActivity[] send, Uri uri) throws Exception{
		Intent i=new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
		send[0]=Robolectric.buildActivity(SendActivity.class, i).setup().get();
		// The same intent object goes to openViewer, which sets its class name.
		started=shadowOf(send[0]).getNextStartedActivityForResult().intent;
		assertEquals(GalleryPickerActivity.class.getName(), started.getComponent().getClassName());
		return openViewer(started);
	}

	@Test
	public void sharedPhotoIsConfirmedIntoNewPost() throws Exception{
		File f=photo("Download", "shared.jpg", 800, 600, 0xff3070c0);
		SendActivity[] send=new SendActivity[1];
		GalleryPickerActivity a=share(send, Uri.fromFile(f));
		View root=a.getWindow().getDecorView();
		// A single shared photo opens straight in the viewer with one image.
		assertEquals(1, a.getGalleryContext().currentViewerFragment.getImages().size());
		clickFooter(root, 292);
		settle();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		ArrayList<String> images=shadowOf(a).getResultIntent().getStringArrayListExtra("images");
		assertEquals(Uri.fromFile(f).toString(), images.get(0));

		// Handing the OK result back makes the send screen start the new post screen with the
		// photo's URI.
		shadowOf(send[0]).receiveResult(started, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		Intent post=shadowOf(send[0]).getNextStartedActivity();
		assertEquals(NewPostActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(Uri.fromFile(f), post.getParcelableExtra("photoURI"));

		// the new post shows the photo; with a caption it is uploaded, saved and attached
		stub.answer("photos.getWallUploadServer", "{\"response\":{\"upload_url\":\"{base}/upload/wall\"}}");
		// The saved photo has id 77 and owner 1, which is why the post's attachment reads
		// photo1_77.
		stub.answer("photos.saveWallPhoto", "{\"response\":[{\"id\":77,\"owner_id\":1,\"sizes\":[{\"type\":\"x\",\"url\":\"{base}/files/photo1.png\",\"width\":800,\"height\":600}]}]}");
		stub.answer("wall.post", "{\"response\":{\"post_id\":99}}");
		final NewPostActivity np=Robolectric.buildActivity(NewPostActivity.class, post).setup().get();
		assertNotNull(((ImageView)np.findViewById(R.id.new_post_photo)).getDrawable());
		screenshot(np.getWindow().getDecorView(), "picker_shared_new_post");
		((EditText)np.findViewById(R.id.new_post_text)).setText("Our lake");
		np.findViewById(R.id.new_post_send).performClick();
		// By the time the post screen finishes, the stub has recorded the upload, save and post
		// requests read below.
		waitFor(() -> np.isFinishing());
		// The photo had no edits, so its file is uploaded byte for byte under its own name.
		assertArrayEquals(Files.readAllBytes(f.toPath()), stub.lastRequest("upload/wall").files.get("shared.jpg"));
		assertEquals("shared.jpg", stub.lastRequest("photos.saveWallPhoto").params.get("file"));
		assertEquals("photo1_77", stub.lastRequest("wall.post").params.get("attachments"));
		assertEquals("Our lake", stub.lastRequest("wall.post").params.get("message"));
		// The first broadcast carries the new post's entry, whose photo attachment has the saved
		// id.
		NewsEntry e=shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getParcelableExtra("entry");
		assertEquals(77, ((PhotoAttachment)e.attachments.get(0)).pid);
	}

	@Test
	public void cancelInViewerReturnsNothing() throws Exception{
		SendActivity[] send=new SendActivity[1];
		GalleryPickerActivity a=share(send, Uri.fromFile(photo("Download", "c.jpg", 400, 300, 0xffc07030)));
		// Footer 291 cancels the viewer.
		clickFooter(a.getWindow().getDecorView(), 291);
		settle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void unreadableUriCancelsAtOnce() throws Exception{
		// The picker cannot read this content URI, so it is already finishing when setup returns.
		Intent i=new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nowhere/images/7"))
				.setClassName("com.syvitix.android", GalleryPickerActivity.class.getName());
		GalleryPickerActivity a=Robolectric.buildActivity(GalleryPickerActivity.class, i).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	/** Several photos shared to an album: a grid, all selected; one is opened and unchecked; two go to the uploader. */
	@Test
	public void severalSharedPhotosAreReviewedAndUploaded() throws Exception{
		// The stub lists one album, id 55, so the first row chosen below is that album, and aid 55
		// reaches the uploader.
		stub.answer("photos.getAlbums", "{\"response\":{\"count\":1,\"items\":[{\"id\":55,\"title\":\"Trip\"}]}}");
		ArrayList<Parcelable> uris=new ArrayList<Parcelable>();
		// Three photos, 600 wide and 400, 500 and 600 high.
		for(int n=0;n<3;n++)
			uris.add(Uri.fromFile(photo("Download", "m"+n+".jpg", 600, 400+n*100, 0xff000000|(0x40*(n+1))<<8|0x80)));
		Intent i=new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		SendToAlbumActivity send=Robolectric.buildActivity(SendToAlbumActivity.class, i).setup().get();
		// The album list comes from the stub, so this waits until the dialog and its list exist.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog()!=null && ShadowAlertDialog.getLatestAlertDialog().getListView()!=null);
		AlertDialog albums=ShadowAlertDialog.getLatestAlertDialog();
		albums.getListView().performItemClick(albums.getListView(), 0, 0);

		started=shadowOf(send).getNextStartedActivityForResult().intent;
		// As in openViewer, the picker is built by class name from the intent the album screen
		// asked for.
		started.setClassName("com.syvitix.android", GalleryPickerActivity.class.getName());
		final GalleryPickerActivity a=Robolectric.buildActivity(GalleryPickerActivity.class, started).setup().get();
		View root=a.getWindow().getDecorView();
		settle();
		layout(root);
		GridView grid=a.getGalleryContext().currentAlbumFragment.getGridView();
		assertEquals(3, grid.getAdapter().getCount());
		settle();
		screenshot(root, "picker_grid");

		// Tapping the second cell's first child opens that photo in the viewer.
		tap(((android.view.ViewGroup)grid.getChildAt(1)).getChildAt(0));
		waitFor(() -> a.showingViewer && a.getGalleryContext().currentImage!=null);
		settle();
		layout(root);
		// The same tap as in the re-edit test unchecks the open photo.
		tap(root, 700, 28);
		assertFalse(a.getGalleryContext().currentImage.getIsChecked());
		// Back closes the viewer and returns to the grid, where 289 completes with the photos
		// still checked.
		a.onBackPressed();
		waitFor(() -> !a.showingViewer);
		settle();
		clickFooter(root, 289);
		settle();
		ArrayList<String> images=shadowOf(a).getResultIntent().getStringArrayListExtra("images");
		assertEquals(2, images.size());
		// The unchecked second photo is left out, leaving two.
		assertFalse(images.contains(uris.get(1).toString()));

		shadowOf(send).receiveResult(started, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		Intent upload=shadowOf(send).getNextStartedService();
		assertEquals(UploaderService.class.getName(), upload.getComponent().getClassName());
		// The send screen passes both photos to the upload service, with the album id in
		// req_params.
		assertEquals(2, upload.getParcelableArrayListExtra("files").size());
		assertEquals("55", ((HashMap<?, ?>)upload.getSerializableExtra("req_params")).get("aid"));
	}
}
