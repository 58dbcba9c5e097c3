/*
 * Drives the photo screens and the upload service under Robolectric against a local ApiStub
 * server, checking both what the screens show and which requests reach the server. One server is
 * started for the whole class. Before each test, setUp points the app's URLs at it, logs a user
 * in, clears the recorded requests and sets default replies for the album list and an album's
 * photos; a test can override any reply with answer before it acts. Tests reach screens the way a
 * user would, through openAlbums, openAlbum and openPhoto. Each activity or service that a click
 * starts is then built by hand from the intent Robolectric recorded. Loaders run on background
 * threads, so waitFor drains the main looper and polls a condition instead of asserting at once.
 */
package com.syvitix.android;

import static com.syvitix.android.CoreTestSupport.screenshot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.mediapicker.GalleryPickerActivity;
import com.syvitix.android.ui.PhotoView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import stub.ApiStub;

/**
 * The photo jobs as a user meets them: the albums screen from the side menu, album editing, an
 * album's grid, the viewer and its actions, and sharing files into the app, with the uploads
 * reaching the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
	private static ApiStub stub;

	@BeforeClass
	public static void startStub() {
		// The path is relative to the working directory. setUp and image() also read photo1.png
		// from this folder, so the tests must run from the directory that holds stubs/data.
		stub=new ApiStub(new File("stubs/data")).start();
	}

	@AfterClass
	public static void stopStub() {
		// Runs once after all tests; the per-test cleanup is the clearRequests call in setUp.
		stub.stop();
	}

	@Before
	public void setUp() {
		// commit writes synchronously, so both URLs are stored before any screen built by the test
		// reads its API address.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_url", stub.getBaseUrl()).putString("oauth_url", stub.getBaseUrl()).commit();
		// Every test starts logged in; shareLoggedOutLogsInFirst overrides this with null data.
		Auth.setData("token", "secret", 1, false);
		// The native image decoder sets itself up on first use; done here, once, before the
		// screens' loader threads decode at the same time.
		android.graphics.BitmapFactory.decodeFile("stubs/data/photo1.png");
		// Because the server is shared, requests from earlier tests would otherwise be seen by
		// lastRequest and count.
		stub.clearRequests();
		// Two albums, id 10 of size 3 and id -6 of size 1. albumsFromSideMenu expects these sizes
		// as "3 photos" and "1 photo", and openAlbum taps the first cell, so later photos.get
		// requests carry album_id 10.
		stub.answer("photos.getAlbums", "{\"response\":{\"count\":2,\"items\":["+album(10, "Holidays", 3)+","+album(-6, "Profile photos", 1)+"]}}");
		// Three photos, 101 to 103, in album 10. openAlbum waits for exactly three grid cells, so
		// a different count here makes it time out.
		stub.answer("photos.get", "{\"response\":{\"count\":3,\"items\":["+photo(101, 10)+","+photo(102, 10)+","+photo(103, 10)+"]}}");
	}

	/**
	 * The title is pasted into the JSON without escaping, so it must not contain quotes or
	 * backslashes. owner_id is fixed at 1, the owner that viewerLikeCommentsSaveReportDelete
	 * treats as the user's own.
	 */
	static String album(int id, String title, int size){
		return "{\"id\":"+id+",\"owner_id\":1,\"title\":\""+title+"\",\"size\":"+size+",\"privacy_view\":{\"type\":\"all\"},\"thumb_src\":\"{base}/files/photo1.png\"}";
	}

	/**
	 * Gives each photo a shared small image and a large one whose URL carries the id as a query.
	 * For example, photo 101 gets {base}/files/photo1.png?x101, which viewerPagesAndZooms waits
	 * for in the image cache; the save test expects the same form for 102. The tests expect {base}
	 * to come back as the server's base URL.
	 */
	static String photo(int id, int aid){
		String src="{base}/files/photo1.png";
		// likes has user_likes 0, so the first tap on the like button has to send likes.add and
		// the second likes.delete. The caption "Photo "+id is what the viewer's description shows.
		return "{\"id\":"+id+",\"owner_id\":2,\"album_id\":"+aid+",\"user_id\":2,\"text\":\"Photo "+id+"\",\"date\":1400000000,"
				+"\"sizes\":[{\"type\":\"m\",\"src\":\""+src+"\",\"width\":130,\"height\":98},{\"type\":\"x\",\"src\":\""+src+"?x"+id+"\",\"width\":604,\"height\":453}],"
				+"\"likes\":{\"count\":3,\"user_likes\":0},\"comments\":{\"count\":2},\"tags\":{\"count\":1},\"can_comment\":1}";
	}

	// ---- jobs

	@Test
	public void albumsFromSideMenu() throws Exception {
		// The default tab, 1, is the one listing the albums from setUp.
		final Activity a=openAlbums();
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return texts(a).contains("Holidays"); }});
		String t=texts(a);
		// The first argument puts the full screen text into the failure message. The sizes 3 and 1
		// from setUp check the plural and singular forms.
		assertTrue(t, t.contains("Profile photos") && t.contains("3 photos") && t.contains("1 photo"));
		// texts() reads every shown TextView, so these labels must be visible alongside the album
		// grid.
		assertTrue(t.contains("Friends") && t.contains("Albums"));
		// the covers come in
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return ((android.widget.ImageView)a.findViewById(R.id.album_thumb)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable; }});
		screenshot(a, "photo_albums");
	}

	@Test
	public void friendsPhotosOpenWholeBatch() throws Exception {
		// One feed entry from owner 2 that lists 7 photos but claims 9.
		stub.answer("newsfeed.get", feed(2, 7, 9));
		final Activity a=openAlbums(0);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return texts(a).contains("Kim Lee"); }});
		// The "9" comes from the entry's count, not from the 7 photos listed.
		assertTrue(texts(a), texts(a).contains("9 new photos"));
		// the viewer then asks for the whole batch
		stub.answer("newsfeed.get", feed(2, 9, 9));
		View thumb=find(a.getWindow().getDecorView(), PhotoAttachment.FixedSizeImageView.class);
		thumb.performClick();
		Intent open=shadowOf(a).getNextStartedActivity();
		// Opening from the feed passes the whole entry in the args bundle rather than a photo
		// list.
		assertNotNull(open.getBundleExtra("args").getParcelable("feed_entry"));
		// Robolectric only records the started intent, so the viewer is built and brought to
		// resumed from it here.
		final PhotoViewerActivity v=Robolectric.buildActivity(PhotoViewerActivity.class, open).setup().get();
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return "1 of 9".equals(String.valueOf(v.getTitle())); }});
		assertEquals("photo", stub.lastRequest("newsfeed.get").params.get("filters"));
		// "2" is the oid passed to feed, so the viewer asks only for that owner's photos.
		assertEquals("2", stub.lastRequest("newsfeed.get").params.get("source_ids"));
	}

	/**
	 * Deleted photos: one the server answers [] for leaves the viewer on it with its error, and a batch that
	 * comes back empty closes the viewer with its error. A viewer closed before the answer shows nothing.
	 */
	@Test
	public void viewerOnDeletedPhotos() throws Exception {
		stub.answer("newsfeed.get", feed(2, 7, 9));
		final Activity a=openAlbums(0);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return texts(a).contains("Kim Lee"); }});
		stub.answer("newsfeed.get", feed(2, 9, 9));
		// An empty array stands for a photo the server no longer has.
		stub.answer("photos.getById", "{\"response\":[]}");
		View thumb=find(a.getWindow().getDecorView(), PhotoAttachment.FixedSizeImageView.class);
		thumb.performClick();
		final PhotoViewerActivity v=Robolectric.buildActivity(PhotoViewerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// Waits until the viewer's request has reached the server, before the reply is checked.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return stub.lastRequest("photos.getById")!=null; }});
		// The reply is handed on once a later task on the API thread has run.
		final boolean[] replied={false};
		APIController.runInApi(new Runnable(){ public void run(){ replied[0]=true; }});
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return replied[0]; }});
		// Runs whatever the API thread has posted to the main thread, so the toast and title below
		// reflect the reply.
		idle();
		screenshot(v, "photo_viewer_deleted");
		// The title still reads "1 of 9" and the activity is not finishing, so the viewer stays on
		// the photo with a toast.
		assertEquals("1 of 9", String.valueOf(v.getTitle()));
		assertFalse(v.isFinishing());
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		// Clears the toast so the next check sees only the one from the second open.
		ShadowToast.reset();

		// This time the batch itself comes back with no items.
		stub.answer("newsfeed.get", "{\"response\":{\"items\":[],\"profiles\":[]}}");
		// The same thumbnail from the feed screen is clicked again; each click records a new
		// intent, which is read below.
		thumb.performClick();
		final PhotoViewerActivity w=Robolectric.buildActivity(PhotoViewerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return w.isFinishing(); }});
		assertEquals("Error", ShadowToast.getTextOfLatestToast());

		// photos listed without their info: the viewer asks for it, and the API thread is held until the viewer is gone
		String items="";
		// Builds the three items joined by commas, with no comma before the first (101).
		for(int id=101;id<=103;id++)
			items+=(id>101 ? "," : "")+photo(id, 10).replaceFirst(",\"likes\".*", "}");
		stub.answer("photos.get", "{\"response\":{\"count\":3,\"items\":["+items+"]}}");
		// openAlbum fetches photos.get with the stripped items, and the viewer opens on position
		// 0, photo 101.
		Intent open=openPhoto(openAlbum(), 0);
		ShadowToast.reset();
		// So that lastRequest("photos.getById") can only be the request made by the viewer below.
		stub.clearRequests();
		final java.util.concurrent.CountDownLatch hold=new java.util.concurrent.CountDownLatch(1);
		// Blocks the API thread on the latch, so the viewer's request stays queued until the
		// viewer has been destroyed.
		APIController.runInApi(new Runnable(){ public void run(){ try{ hold.await(); }catch(InterruptedException x){} }});
		// setup() creates the viewer, which queues its request for the missing info behind the
		// blocked task.
		org.robolectric.android.controller.ActivityController<PhotoViewerActivity> c=Robolectric.buildActivity(PhotoViewerActivity.class, open).setup();
		idle();
		c.get().onBackPressed();
		// Takes the viewer all the way through teardown while the API thread is still held.
		c.pause().stop().destroy();
		// Releases the API thread; the queued request now runs for a viewer that no longer exists.
		hold.countDown();
		// Reuses the marker from above to wait until the API thread has moved past the released
		// request.
		replied[0]=false;
		APIController.runInApi(new Runnable(){ public void run(){ replied[0]=true; }});
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return replied[0]; }});
		idle();
		// The request still went out, and the first photo is named as owner_id followed by the
		// photo id.
		assertTrue(stub.lastRequest("photos.getById").params.get("photos").startsWith("2_101"));
		// The reply reached no screen, so no error toast was shown.
		assertNull(ShadowToast.getLatestToast());
	}

	/**
	 * Builds a newsfeed reply with one photo entry from owner oid. The entry has n photos numbered
	 * from 301 in album 20, and a separate count, so an entry can claim more photos than it lists.
	 * For example, feed(2, 7, 9) lists 301 to 307 with count 9. The profile has the same id, so
	 * the entry's author resolves to a name on screen.
	 */
	static String feed(int oid, int n, int count){
		StringBuilder ph=new StringBuilder();
		for(int i=0;i<n;i++)
			ph.append(i>0 ? "," : "").append(photo(301+i, 20));
		return "{\"response\":{\"items\":[{\"type\":\"photo\",\"source_id\":"+oid+",\"date\":1400000000,\"photos\":{\"count\":"+count+",\"items\":["+ph+"]}}],"
				+"\"profiles\":[{\"id\":"+oid+",\"first_name\":\"Kim\",\"last_name\":\"Lee\",\"sex\":1,\"photo_rec\":\"{base}/files/photo1.png\"}],\"next_from\":\"\"}}";
	}

	@Test
	public void createEditDeleteAlbum() throws Exception {
		final Activity a=openAlbums();
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return texts(a).contains("Holidays"); }});
		// The reply is set before the dialog is confirmed, because confirming sends the request.
		stub.answer("photos.createAlbum", "{\"response\":"+album(11, "Summer", 0)+"}");
		shadowOf(a).clickMenuItem(R.id.create);
		AlertDialog dlg=(AlertDialog)ShadowAlertDialog.getLatestDialog();
		((EditText)dlg.findViewById(R.id.create_album_title)).setText("Summer");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the grid to show the new album built from the reply, id 11.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return texts(a).contains("Summer"); }});
		assertEquals("Summer", stub.lastRequest("photos.createAlbum").params.get("title"));

		// long press on it: edit
		GridView grid=find(a.getWindow().getDecorView(), GridView.class);
		// Calls the listener directly on cell 2. This assumes the new album comes after the two
		// albums from setUp in the grid.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2);
		// Item 0 of the long-press menu opens the same title dialog used for creating, now for
		// editing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		dlg=(AlertDialog)ShadowAlertDialog.getLatestDialog();
		((EditText)dlg.findViewById(R.id.create_album_title)).setText("Summer 2014");
		stub.answer("photos.editAlbum", "{\"response\":1}");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return texts(a).contains("Summer 2014"); }});
		// The edit names the album by the id the create reply gave it.
		assertEquals("11", stub.lastRequest("photos.editAlbum").params.get("album_id"));

		// and delete, after the confirmation
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2);
		// Item 1 asks for deletion; the confirmation comes as a new dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		stub.answer("photos.deleteAlbum", "{\"response\":1}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The check for no "Summer" text also covers "Summer 2014".
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return !texts(a).contains("Summer"); }});
		assertEquals("11", stub.lastRequest("photos.deleteAlbum").params.get("album_id"));
	}

	@Test
	public void openAlbumAndPhoto() throws Exception {
		Activity list=openAlbum();
		screenshot(list, "photo_list");
		assertEquals("10", stub.lastRequest("photos.get").params.get("album_id"));
		// Taps position 1, the second of the three photos.
		Intent viewer=openPhoto(list, 1);
		assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the whole list of three and the index of the tapped photo, not just one
		// photo.
		assertEquals(1, viewer.getBundleExtra("args").getInt("position"));
		assertEquals(3, viewer.getBundleExtra("args").getParcelableArrayList("list").size());
	}

	@Test
	public void viewerPagesAndZooms() throws Exception {
		final PhotoViewerActivity v=Robolectric.buildActivity(PhotoViewerActivity.class, openPhoto(openAlbum(), 0)).setup().get();
		// Gives the viewer its 720x1280 size, which the touch coordinates below are chosen for.
		layout(v);
		assertEquals("1 of 3", v.getSupportActionBar().getSubtitle().toString());
		final PhotoView pv=find(v.getWindow().getDecorView(), PhotoView.class);
		// Waits for the large size of photo 101, the ?x101 URL, to be in the image cache.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return ImageCache.isInCache(stub.getBaseUrl()+"/files/photo1.png?x101"); }});
		Thread.sleep(300);
		idle();
		screenshot(v, "photo_viewer");
		assertEquals("Photo 101", ((TextView)v.findViewById(R.id.photo_viewer_descr)).getText().toString());
		// swipe to the left: the next photo
		drag(pv, 600, 640, 100, 640);
		// Lets the pager finish settling before the subtitle is read.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("2 of 3", v.getSupportActionBar().getSubtitle().toString());
		// a double tap zooms in and the caption goes away
		tap(pv, 360, 640);
		tap(pv, 360, 640);
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, v.findViewById(R.id.photo_viewer_descr).getVisibility());
	}

	@Test
	public void viewerActions() throws Exception {
		final PhotoViewerActivity v=Robolectric.buildActivity(PhotoViewerActivity.class, openPhoto(openAlbum(), 0)).setup().get();
		// The reply to the copy is an id; the test only checks the toast and the photo_id sent.
		stub.answer("photos.copy", "{\"response\":555}");
		shadowOf(v).clickMenuItem(R.id.save_to_album);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return "Photo saved to your album".equals(ShadowToast.getTextOfLatestToast()); }});
		// The viewer opened at position 0, photo 101.
		assertEquals("101", stub.lastRequest("photos.copy").params.get("photo_id"));

		stub.answer("photos.getTags", "{\"response\":[{\"user_id\":7,\"tagged_name\":\"Kim Tagged\"}]}");
		v.findViewById(R.id.photo_viewer_tags).performClick();
		// The tags dialog fills once the reply arrives, so the dialog, its list and the first item
		// name are all checked inside the wait.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ AlertDialog d=ShadowAlertDialog.getLatestAlertDialog(); return d!=null && d.getListView()!=null && "Kim Tagged".equals(shadowOf(d).getItems()[0].toString()); }});

		shadowOf(v).clickMenuItem(R.id.copy_link);
		// The link is built from owner 2 and photo 101.
		assertTrue(((android.text.ClipboardManager)v.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString().endsWith("/photo2_101"));

		shadowOf(v).clickMenuItem(R.id.send_to_friend);
		assertEquals(RepostActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void viewerLikeCommentsSaveReportDelete() throws Exception {
		// the first photo is the user's own, the second someone else's
		stub.answer("photos.get", "{\"response\":{\"count\":3,\"items\":["+photo(101, 10).replace("\"owner_id\":2", "\"owner_id\":1")+","+photo(102, 10)+","+photo(103, 10)+"]}}");
		Activity list=openAlbum();
		// Position 1 is photo 102, which is someone else's and can be liked and reported.
		final PhotoViewerActivity v=Robolectric.buildActivity(PhotoViewerActivity.class, openPhoto(list, 1)).setup().get();
		final TextView likes=(TextView)v.findViewById(R.id.photo_viewer_likes_t);
		// The like count shown comes from the reply, 4, not from adding one to 3.
		stub.answer("likes.add", "{\"response\":{\"likes\":4}}");
		v.findViewById(R.id.photo_viewer_likes).performClick();
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return "4".equals(likes.getText().toString()); }});
		// Checks the icon's resource id as well as the count, so the liked state is shown too.
		assertEquals(R.drawable.ic_photoview_liked, shadowOf(likes.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals("photo", stub.lastRequest("likes.add").params.get("type"));
		assertEquals("102", stub.lastRequest("likes.add").params.get("item_id"));
		stub.answer("likes.delete", "{\"response\":{\"likes\":3}}");
		v.findViewById(R.id.photo_viewer_likes).performClick();
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return "3".equals(likes.getText().toString()); }});
		assertEquals(R.drawable.ic_photoview_like, shadowOf(likes.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals("102", stub.lastRequest("likes.delete").params.get("item_id"));

		// Comments open through a wrapper intent that names the fragment class and carries the
		// photo as an entry with postID 102.
		v.findViewById(R.id.photo_viewer_comments).performClick();
		Intent comments=shadowOf(v).getNextStartedActivity();
		assertEquals("PostViewFragment", comments.getStringExtra("class"));
		assertEquals(102, ((NewsEntry)comments.getBundleExtra("args").getParcelable("entry")).postID);

		shadowOf(v).clickMenuItem(R.id.save);
		// Reads the first request handed to the download service, made by the save menu item.
		android.app.DownloadManager.Request save=shadowOf((android.app.DownloadManager)v.getSystemService(Activity.DOWNLOAD_SERVICE)).getRequest(0);
		// The download uses the large size URL, ?x102.
		assertEquals(stub.getBaseUrl()+"/files/photo1.png?x102", shadowOf(save).getUri().toString());
		// The saved file name is the last segment of the URL's path, so the ?x102 query is not
		// part of it.
		assertTrue(shadowOf(save).getDestination().toString().endsWith("/VK/photo1.png"));

		shadowOf(v).clickMenuItem(R.id.go_to_album);
		Intent album=shadowOf(v).getNextStartedActivity();
		// A link to album 10 of owner 2, handed to the link handler rather than opening the list
		// directly.
		assertEquals("vkontakte://vk.com/album2_10", album.getDataString());
		// The handler starts the next screen from the application context, so that intent is read
		// from the application's shadow.
		Robolectric.buildActivity(LinkRedirActivity.class, album).setup();
		Intent albumList=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("PhotoListFragment", albumList.getStringExtra("class"));

		shadowOf(v).clickMenuItem(R.id.report);
		Intent report=shadowOf(v).getNextStartedActivity();
		assertEquals(ReportContentActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("photo", report.getStringExtra("type"));
		assertEquals(102, report.getIntExtra("itemID", 0));

		// one's own photo: delete, after the confirmation; it leaves the viewer and the album
		final PhotoViewerActivity own=Robolectric.buildActivity(PhotoViewerActivity.class, openPhoto(list, 0)).setup().get();
		stub.answer("photos.delete", "{\"response\":1}");
		shadowOf(own).clickMenuItem(R.id.delete);
		// Delete asks for confirmation first; the request is sent only after the positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return own.isFinishing(); }});
		assertEquals("101", stub.lastRequest("photos.delete").params.get("photo_id"));
		final GridView g=find(list.getWindow().getDecorView(), GridView.class);
		// The album screen also drops the deleted photo, leaving two of three.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return g.getAdapter().getCount()==2; }});
	}

	@Test
	public void shareAudioUploadsIt() throws Exception {
		File f=file("song.mp3", "ID3 some audio bytes");
		Intent share=new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)).setType("audio/mpeg");
		SendActivity a=Robolectric.buildActivity(SendActivity.class, share).setup().get();
		// SendActivity hands the file to the service and finishes at once.
		assertTrue(a.isFinishing());
		// Replies can be set after the activity because only the service, run below, calls the
		// API.
		stub.answer("audio.getUploadServer", "{\"response\":{\"upload_url\":\"{base}/upload/audio\"}}");
		stub.answer("audio.save", "{\"response\":{\"id\":9,\"owner_id\":1}}");
		runService(shadowOf(a).getNextStartedService());
		// The uploaded part is keyed by the file name and must hold the file's bytes unchanged.
		assertArrayEquals(Files.readAllBytes(f.toPath()), stub.lastRequest("upload/audio").files.get("song.mp3"));
		assertEquals("stub", stub.lastRequest("audio.save").params.get("hash"));
	}

	@Test
	public void shareDocumentAnnouncesIt() throws Exception {
		File f=file("notes.pdf", "%PDF some document");
		// No MIME type is set, yet the file is sent as a document.
		SendActivity a=Robolectric.buildActivity(SendActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))).setup().get();
		stub.answer("docs.getUploadServer", "{\"response\":{\"upload_url\":\"{base}/upload/doc\"}}");
		stub.answer("docs.save", "{\"response\":[{\"id\":77,\"owner_id\":1,\"title\":\"notes.pdf\",\"size\":18,\"ext\":\"pdf\",\"url\":\"{base}/files/notes.pdf\"}]}");
		final ArrayList<Intent> done=new ArrayList<Intent>();
		// Registered before the service runs, so the UPLOAD_DONE broadcast it sends is collected.
		RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver(){
			public void onReceive(android.content.Context c, Intent i){ done.add(i); }
		}, new android.content.IntentFilter("com.syvitix.android.UPLOAD_DONE"));
		runService(shadowOf(a).getNextStartedService());
		// Idling the main looper delivers the broadcast to the receiver.
		idle();
		assertArrayEquals(Files.readAllBytes(f.toPath()), stub.lastRequest("upload/doc").files.get("notes.pdf"));
		assertEquals("notes.pdf", stub.lastRequest("docs.save").params.get("file"));
		// The attachment in the broadcast is built from the docs.save reply: id 77 and its title.
		DocumentAttachment att=done.get(0).getParcelableExtra("attachment");
		assertEquals(77, att.did);
		assertEquals("notes.pdf", att.title);
	}

	@Test
	public void uploadRefusedSavesNothing() throws Exception {
		// An error reply to the first step, asking for the upload address.
		stub.answer("audio.getUploadServer", "{\"error\":{\"error_code\":15,\"error_msg\":\"Access denied\"}}");
		// Starts the service directly with a file URI string and a type number, with no sharing
		// screen in front.
		Intent i=new Intent(RuntimeEnvironment.getApplication(), UploaderService.class).putExtra("file", Uri.fromFile(file("b.mp3", "x")).toString()).putExtra("type", 3);
		runService(i);
		idle();
		// Without an upload address the service never reaches the save step.
		assertEquals(0, count("audio.save"));
		assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profilePhotoPickedAndUploaded() throws Exception {
		ArrayList<String> custom=new ArrayList<String>();
		custom.add("Open");
		custom.add("Delete");
		// One image at most, two custom entries placed before the built-in choices, and no
		// thumbnails.
		Intent start=new Intent(RuntimeEnvironment.getApplication(), ImagePickerActivity.class).putExtra("limit", 1).putExtra("custom", custom).putExtra("no_thumbs", true);
		ImagePickerActivity p=Robolectric.buildActivity(ImagePickerActivity.class, start).setup().get();
		// Index 2 is the first entry after the two custom ones, and it opens the gallery picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		org.robolectric.shadows.ShadowActivity.IntentForResult picker=shadowOf(p).getNextStartedActivityForResult();
		// The limit of 1 is handed on to the picker as selection_limit.
		assertEquals(1, picker.intent.getIntExtra("selection_limit", 0));
		File img=image("me.png");
		ArrayList<String> images=new ArrayList<String>();
		images.add(Uri.fromFile(img).toString());
		// Plays back the picker's answer: one image URI under "images".
		shadowOf(p).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", images));
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// The picker returns a file path, which is passed as-is to the service below.
		String file=shadowOf(p).getResultIntent().getStringExtra("file");

		stub.answer("photos.getOwnerPhotoUploadServer", "{\"response\":{\"upload_url\":\"{base}/upload/owner\"}}");
		stub.answer("photos.saveOwnerPhoto", "{\"response\":{\"photo_src\":\"{base}/files/photo1.png?me\"}}");
		final ArrayList<String> changed=new ArrayList<String>();
		RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver(){
			public void onReceive(android.content.Context c, Intent i){ changed.add(i.getStringExtra("photo")); }
		}, new android.content.IntentFilter("com.syvitix.android.USER_PHOTO_CHANGED"));
		// Type 6 makes the service take the owner-photo upload path.
		runService(new Intent(RuntimeEnvironment.getApplication(), UploaderService.class).putExtra("type", 6).putExtra("file", file));
		idle();
		assertArrayEquals(Files.readAllBytes(img.toPath()), stub.lastRequest("upload/owner").files.get("me.png"));
		// The broadcast carries photo_src from the save reply, with {base} resolved to the
		// server's URL.
		assertEquals("["+stub.getBaseUrl()+"/files/photo1.png?me]", changed.toString());
	}

	@Test
	public void shareLoggedOutLogsInFirst() throws Exception {
		// Clears the login that setUp put in place.
		Auth.setData(null, null, 0, false);
		Intent share=new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("a.mp3", "x"))).setType("audio/mpeg");
		SendActivity a=Robolectric.buildActivity(SendActivity.class, share).setup().get();
		// Without a login, the sharing screen first starts the login screen for a result.
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// No upload is started until the login is done.
		assertEquals(null, shadowOf(a).getNextStartedService());
	}

	@Test
	public void shareImagesIntoAlbum() throws Exception {
		File p1=file("a.jpg", "first image bytes"), p2=file("b.jpg", "second image bytes");
		ArrayList<Uri> uris=new ArrayList<Uri>();
		uris.add(Uri.fromFile(p1));
		uris.add(Uri.fromFile(p2));
		Intent share=new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).setType("image/*");
		SendToAlbumActivity a=Robolectric.buildActivity(SendToAlbumActivity.class, share).setup().get();
		// The album choice dialog appears only once the album list has loaded.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return ShadowAlertDialog.getLatestAlertDialog()!=null; }});
		// Item 0 is the first album from setUp, id 10, as the album_id asserted below shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		org.robolectric.shadows.ShadowActivity.IntentForResult picker=shadowOf(a).getNextStartedActivityForResult();
		assertEquals(GalleryPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
		ArrayList<String> images=new ArrayList<String>();
		images.add(Uri.fromFile(p1).toString());
		images.add(Uri.fromFile(p2).toString());
		// Returns the two shared files as the picked images.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", images));

		stub.answer("photos.getUploadServer", "{\"response\":{\"upload_url\":\"{base}/upload/photo\"}}");
		stub.answer("photos.save", "{\"response\":["+photo(201, 10)+"]}");
		final ArrayList<Integer> added=new ArrayList<Integer>();
		RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver(){
			public void onReceive(android.content.Context c, Intent i){ added.add(i.getIntExtra("aid", 0)); }
		}, new android.content.IntentFilter("com.syvitix.android.PHOTO_ADDED"));
		runService(shadowOf(a).getNextStartedService());
		idle();
		// The upload address is asked for the chosen album.
		assertEquals("10", stub.lastRequest("photos.getUploadServer").params.get("album_id"));
		// The last upload is b.jpg, so the images are sent one after another in their given order.
		assertArrayEquals(Files.readAllBytes(p2.toPath()), stub.lastRequest("upload/photo").files.get("b.jpg"));
		// One save request per image.
		assertEquals(2, count("photos.save"));
		// One PHOTO_ADDED broadcast per saved image, each naming album 10.
		assertEquals("[10, 10]", added.toString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void singlePhotoWithCaption() throws Exception {
		File p=image("c.png");
		Activity list=openAlbum();
		shadowOf(list).clickMenuItem(R.id.add_photo);
		org.robolectric.shadows.ShadowActivity.IntentForResult picker=shadowOf(list).getNextStartedActivityForResult();
		assertEquals(GalleryPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
		ArrayList<String> images=new ArrayList<String>();
		images.add(Uri.fromFile(p).toString());
		shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", images));
		// Only create() runs here, so the preview can be checked before the screen goes through
		// the rest of its lifecycle.
		org.robolectric.android.controller.ActivityController<SendSinglePhotoActivity> c=Robolectric.buildActivity(SendSinglePhotoActivity.class, shadowOf(list).getNextStartedActivity()).create();
		// the photo is decoded before the screen's first layout, and still shows at its aspect ratio
		final android.widget.ImageView preview=(android.widget.ImageView)c.get().findViewById(R.id.photo_image);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return preview.getDrawable()!=null; }});
		// Finishes the lifecycle that was held back above.
		SendSinglePhotoActivity a=c.start().postCreate(null).resume().visible().get();
		layout(a);
		assertTrue(preview.getWidth()>0);
		// The preview is laid out at equal width and height.
		assertEquals(preview.getWidth(), preview.getHeight());
		((EditText)a.findViewById(R.id.photo_descr)).setText("At the sea");
		// The action bar's done button reads the send string on this screen.
		assertEquals(a.getString(R.string.send), find(a.getWindow().getDecorView(), TextView.class, R.id.ab_done_text).getText().toString());
		screenshot(a, "photo_send_single");
		clickSend(a);
		// The replies are set after the click, because the upload happens only when runService
		// runs the service.
		stub.answer("photos.getUploadServer", "{\"response\":{\"upload_url\":\"{base}/upload/photo\"}}");
		stub.answer("photos.save", "{\"response\":["+photo(202, 10)+"]}");
		runService(shadowOf(a).getNextStartedService());
		assertEquals("10", stub.lastRequest("photos.save").params.get("album_id"));
		// The caption typed on the screen is sent with photos.save.
		assertEquals("At the sea", stub.lastRequest("photos.save").params.get("caption"));
		assertArrayEquals(Files.readAllBytes(p.toPath()), stub.lastRequest("upload/photo").files.get("c.png"));
	}

	// ---- helpers

	private Activity openAlbums() throws Exception {
		// Tab 1 is the albums page.
		return openAlbums(1);
	}

	/**
	 * Opens the main screen, clicks the side-menu entry with item id 6, builds the screen it
	 * starts, and switches its pager to the given tab.
	 */
	private Activity openAlbums(int tab) throws Exception {
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu=find(main.getWindow().getDecorView(), MenuListView.class).list;
		for(int i=0;i<menu.getCount();i++){
			// Any entry with that id is clicked; the loop does not stop after a match.
			if(menu.getItemIdAtPosition(i)==6)
				menu.performItemClick(null, i, 6);
		}
		Intent next=shadowOf(main).getNextStartedActivity();
		// The side menu opens its screen through FragmentWrapperActivity, built from the recorded
		// intent.
		Activity a=Robolectric.buildActivity(FragmentWrapperActivity.class, next).setup().get();
		// The pager needs a size before it can switch pages.
		layout(a);
		// Jumps without animation, so no scroll has to finish.
		find(a.getWindow().getDecorView(), ViewPager.class).setCurrentItem(tab, false);
		// Idles and lays out again, so the new page's views are created and measured before the
		// caller reads them.
		idle();
		layout(a);
		return a;
	}

	private Activity openAlbum() throws Exception {
		final Activity albums=openAlbums();
		// Lays out on every poll, because the grid only creates cells during layout once the
		// albums have loaded.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ layout(albums); return find(albums.getWindow().getDecorView(), GridView.class).getChildCount()>0; }});
		GridView grid=find(albums.getWindow().getDecorView(), GridView.class);
		// The first cell is the album with id 10 from setUp.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		final Activity list=Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(albums).getNextStartedActivity()).setup().get();
		// The grid is null until the list screen has its content, and is ready once all three
		// photos from setUp are shown.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ layout(list); GridView g=find(list.getWindow().getDecorView(), GridView.class); return g!=null && g.getChildCount()==3; }});
		return list;
	}

	private Intent openPhoto(Activity list, int pos) throws Exception {
		GridView g=find(list.getWindow().getDecorView(), GridView.class);
		Thread.sleep(300);
		g.performItemClick(g.getChildAt(pos), pos, pos);
		// Returns the intent rather than an activity, so each test builds the viewer with the
		// lifecycle it needs.
		return shadowOf(list).getNextStartedActivity();
	}

	private void clickSend(Activity a){
		View send=find(a.getWindow().getDecorView(), View.class, R.id.ab_done_text);
		((View)send.getParent()).performClick();
	}

	private static void runService(Intent intent){
		// Fails at once if the screen under test started no service.
		assertNotNull(intent);
		UploaderService s=Robolectric.buildIntentService(UploaderService.class, intent).create().get();
		// onHandleIntent runs on the test thread, so the whole upload is done when runService
		// returns and its requests can be asserted right away.
		s.onHandleIntent(intent);
	}

	/**
	 * Counts the recorded requests for one method since setUp last cleared them.
	 */
	private static int count(String method){
		int n=0;
		for(ApiStub.Request r:stub.getRequests())
			if(method.equals(r.method))
				n++;
		return n;
	}

	/** A real image (the picker and the caption screen decode it). */
	private static File image(String name) throws Exception {
		// Creates the file first, so it sits in the share folder; the copy then overwrites it with
		// a real PNG, which is why REPLACE_EXISTING is needed.
		File f=file(name, "");
		Files.copy(new File("stubs/data/photo1.png").toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	private static File file(String name, String content) throws Exception {
		// All test files go into a share folder under the app's external cache; mkdirs also
		// succeeds when the folder already exists.
		File dir=new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "share");
		dir.mkdirs();
		File f=new File(dir, name);
		FileOutputStream os=new FileOutputStream(f);
		// The tests compare against the bytes read back from the file, so the text's encoding does
		// not affect the assertions.
		os.write(content.getBytes("UTF-8"));
		os.close();
		return f;
	}

	/**
	 * Sends a down event, ten moves and an up event, all at once, with event times spaced 20 ms
	 * apart, from 0 to 220 ms. For example, a drag from x 600 to x 100 puts the first move at 550
	 * and the tenth at 100.
	 */
	private static void drag(View v, float x1, float y1, float x2, float y2){
		long t=SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for(int i=1;i<=10;i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t+i*20, MotionEvent.ACTION_MOVE, x1+(x2-x1)*i/10, y1+(y2-y1)*i/10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t+220, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/**
	 * The down and up events are 30 ms apart. Afterwards, 100 ms of main-looper time runs so that
	 * tasks posted by the tap can run.
	 */
	private static void tap(View v, float x, float y){
		long t=SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t+30, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	static void waitFor(Callable<Boolean> cond) throws Exception {
		// Up to 200 checks with 25 ms sleeps between them, about five seconds in all. Before each
		// check the main looper is drained, so results posted from background threads are
		// delivered.
		for(int i=0;i<200;i++){
			idle();
			if(cond.call())
				return;
			Thread.sleep(25);
		}
		// Reached only if the condition never became true within the rounds.
		throw new AssertionError("condition not reached");
	}

	static void idle(){
		// Runs every task due on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends View> T find(View root, Class<T> cls){
		return find(root, cls, 0);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> cls, int id){
		// A depth-first search that checks the node before its children and returns the first
		// match. An id of 0 accepts any id; the result is null when nothing matches.
		if(cls.isInstance(root) && (id==0 || root.getId()==id))
			return (T)root;
		if(root instanceof ViewGroup){
			ViewGroup g=(ViewGroup)root;
			for(int i=0;i<g.getChildCount();i++){
				T v=find(g.getChildAt(i), cls, id);
				if(v!=null)
					return v;
			}
		}
		return null;
	}

	/** The texts on screen, for a quick look at what it shows. */
	static String texts(Activity a){
		// Lays out first, so lists and grids have created their cells before they are read.
		layout(a);
		StringBuilder sb=new StringBuilder();
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb){
		// Skips hidden views together with all their children.
		if(!v.isShown())
			return;
		if(v instanceof TextView)
			sb.append(((TextView)v).getText()).append('|');
		if(v instanceof ViewGroup)
			for(int i=0;i<((ViewGroup)v).getChildCount();i++)
				texts(((ViewGroup)v).getChildAt(i), sb);
	}

	static void layout(Activity a){
		View root=a.getWindow().getDecorView();
		// A fixed 720x1280 screen, which the coordinates in drag and tap are chosen for; for
		// example, (360, 640) is its centre.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
	}

}
