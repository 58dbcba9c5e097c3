/*
 * Drives the video list screens under Robolectric against one ApiStub shared by the whole class,
 * which is started before the first test and stopped after the last. Before each test, setUp
 * repoints the API URLs at it, signs in as user ME, clears the recorded requests and installs
 * default answers for video.get and video.getAlbums. Individual tests override those answers with
 * api.answer before triggering a call. Each test then polls with waitFor, which advances the main
 * looper and sleeps so the network threads can post back. Checks read the grid's adapter rows
 * through titleAt and the recorded request parameters through lastRequest or getRequests. The
 * static builders video, page and execPage assemble the JSON bodies the stub returns.
 */
package com.syvitix.android;

import static com.syvitix.android.CoreTestSupport.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.syvitix.android.api.VideoFile;
import com.syvitix.android.fragments.VideoListFragment;
import com.syvitix.android.ui.EmptyView;
import com.syvitix.android.ui.ErrorView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stub.ApiStub;

/**
 * The video list (side menu item 7), its sources, search, the long-press actions, upload, pick
 * mode and the favourites tab, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListTest {
	/**
	 * ME is the signed-in user id given to Auth.setData; OTHER owns the foreign videos and is the
	 * single user listed in execPage's "u" array.
	 */
	static final int ME=1, OTHER=5;
	/**
	 * Static so one server serves every test in the class.
	 */
	static ApiStub api;

	@BeforeClass
	public static void startStub(){
		api=new ApiStub(new File("stubs/data")).start();
	}

	@AfterClass
	public static void stopStub(){
		api.stop();
	}

	@Before
	public void setUp(){
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_url", api.getBaseUrl()).putString("oauth_url", api.getBaseUrl()).commit();
		// Signing in as ME is why own-video requests later carry user_id 1.
		Auth.setData("token", "secret", ME, false);
		// native graphics must first load on this thread, not on an image loader thread
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// Clearing first means lastRequest and getRequests see only this test's calls; the two
		// answers then restore defaults that an earlier test may have replaced.
		api.clearRequests();
		api.answer("video.get", page(3, video(ME, 11, "Sea"), video(ME, 12, "Hills"), video(ME, 13, "Snow")));
		api.answer("video.getAlbums", "{\"response\":{\"count\":1,\"items\":[{\"album_id\":77,\"title\":\"Trips\"}]}}");
	}

	/**
	 * The title is inserted without escaping, so it must hold no quote or backslash; the
	 * description is "About " plus the title, and the only file given is mp4_240.
	 */
	static String video(int oid, int id, String title){
		return "{\"id\":"+id+",\"owner_id\":"+oid+",\"title\":\""+title+"\",\"description\":\"About "+title+"\",\"duration\":125,"
				+"\"date\":1400000000,\"photo_320\":\"{base}/files/photo1.png\",\"likes\":{\"count\":4,\"user_likes\":1},"
				+"\"files\":{\"mp4_240\":\"{base}/files/v"+id+".240.mp4\"}}";
	}

	/**
	 * count is the total the response claims, which may exceed the items sent so the list asks for
	 * more pages; page(0) gives an empty list with count 0.
	 */
	static String page(int count, String... items){
		return "{\"response\":{\"count\":"+count+",\"items\":["+String.join(",", items)+"]}}";
	}

	static String execPage(String... items){
		// page's body starts with {"response": which is 12 characters, so substring(12, length-1)
		// strips that prefix and the last brace, leaving {"count":..,"items":[..]} as the value of
		// "v".
		return "{\"response\":{\"v\":"+page(items.length, items).substring(12, page(items.length, items).length()-1)
				+",\"u\":[{\"id\":"+OTHER+",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo_rec\":\"{base}/files/photo1.png\"}]}}";
	}

	/**
	 * Up to 250 rounds of 20 ms looper time plus a 20 ms real sleep, about 5 s of wall time,
	 * before failing with the given label; the check follows each idle, so even a true condition
	 * idles once.
	 */
	static void waitFor(String what, Callable<Boolean> c) throws Exception{
		for(int i=0;i<250;i++){
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if(c.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for "+what);
	}

	/**
	 * Depth-first and pre-order: v itself is tested before its children, the first match wins and
	 * null means none.
	 */
	static <T extends View> T find(View v, Class<T> cls){
		if(cls.isInstance(v))
			return cls.cast(v);
		if(v instanceof ViewGroup)
			for(int i=0;i<((ViewGroup)v).getChildCount();i++){
				T r=find(((ViewGroup)v).getChildAt(i), cls);
				if(r!=null)
					return r;
			}
		return null;
	}

	static Object field(Object o, String name) throws Exception{
		// getDeclaredField looks only at the object's exact class, not its superclasses, and
		// throws when the field is absent there.
		Field f=o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The launcher, then "Videos" in its side menu: the wrapper screen that opens. */
	static Activity openVideosFromMenu() throws Exception{
		Activity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu=find(main.getWindow().getDecorView(), MenuListView.class).list;
		ListAdapter a=menu.getAdapter();
		// The loop keeps going after a match, so every row whose item id is 7 is clicked.
		for(int i=0;i<a.getCount();i++)
			if(a.getItemId(i)==7)
				menu.performItemClick(null, i, 7);
		Intent next=shadowOf(main).getNextStartedActivity();
		assertEquals("VideoListFragment", next.getStringExtra("class"));
		// The intent the launcher started is replayed into a real FragmentWrapperActivity.
		final Activity act=Robolectric.buildActivity(FragmentWrapperActivity.class, next).setup().get();
		waitFor("the first page", new Callable<Boolean>(){
			public Boolean call(){
				GridView g=find(act.getWindow().getDecorView(), GridView.class);
				// More than one row is required, so a lone loading row does not count as a loaded
				// page.
				return g!=null && g.getAdapter().getCount()>1;
			}
		});
		return act;
	}

	static GridView grid(Activity act){
		return find(act.getWindow().getDecorView(), GridView.class);
	}

	static String titleAt(GridView g, int pos){
		// A fresh row is built with no view to reuse; rows without an album_title view give "".
		View v=g.getAdapter().getView(pos, null, g);
		return v.findViewById(R.id.album_title)==null ? "" : ((TextView)v.findViewById(R.id.album_title)).getText().toString(); // "" for the loading row
	}

	@Test
	public void videosFromSideMenuShowGridAndLoadNextPage() throws Exception{
		StringBuilder items=new StringBuilder();
		for(int i=1;i<=50;i++)
			items.append(i>1 ? "," : "").append(video(ME, i, "Clip "+i));
		// 100 in all; the stand-in answers every page with the same 50
		api.answer("video.get", "{\"response\":{\"count\":100,\"items\":["+items+"]}}");
		Activity act=openVideosFromMenu();
		final GridView g=grid(act);
		// The first recorded video.get must start at offset 0.
		assertEquals("0", api.getRequests().stream().filter(r -> "video.get".equals(r.method)).findFirst().get().params.get("offset"));
		assertEquals("Clip 1", titleAt(g, 0));
		screenshot(act, "video_list");
		// Calls the list's end-of-scroll hook directly instead of scrolling the grid.
		find(act.getWindow().getDecorView(), VideoListView.class).onScrolledToLastItem(); // reached the end
		waitFor("the second page", new Callable<Boolean>(){
			public Boolean call(){
				return g.getAdapter().getCount()==100; // no loading row left
			}
		});
		assertEquals("Clip 50", titleAt(g, 49));
		// The second page repeats the same 50 clips, so position 50 shows Clip 1 again; offset 50
		// and user_id 1 confirm that second request.
		assertEquals("Clip 1", titleAt(g, 50));
		assertEquals("50", api.lastRequest("video.get").params.get("offset"));
		assertEquals("1", api.lastRequest("video.get").params.get("user_id"));
	}

	@Test
	public void failedLoadShowsErrorAndRetryShowsEmptyView() throws Exception{
		api.answer("video.get", "{\"error\":{\"error_code\":10,\"error_msg\":\"Internal error\"}}");
		// Built straight from an intent with empty args, without the side menu, so the error
		// answer is the first load.
		Activity main=Robolectric.buildActivity(FragmentWrapperActivity.class, new Intent().putExtra("class", "VideoListFragment").putExtra("args", new Bundle())).setup().get();
		final View root=main.getWindow().getDecorView();
		waitFor("the error view", new Callable<Boolean>(){
			public Boolean call(){
				return find(root, ErrorView.class).getVisibility()==View.VISIBLE;
			}
		});
		// The empty answer is set before the retry click, so the retry gets it.
		api.answer("video.get", page(0));
		find(root, ErrorView.class).findViewById(R.id.error_button).performClick();
		waitFor("the empty view", new Callable<Boolean>(){
			public Boolean call(){
				// isShown also requires every ancestor to be visible, which the visibility check
				// alone does not.
				return find(root, EmptyView.class).getVisibility()==View.VISIBLE && find(root, EmptyView.class).isShown();
			}
		});
		assertEquals(main.getString(R.string.no_videos_me), ((TextView)find(root, EmptyView.class).findViewById(R.id.empty_text)).getText().toString());
	}

	@Test
	public void navigationSwitchesToAlbumAndToVideosOfMe() throws Exception{
		final SherlockFragmentActivityHolder h=new SherlockFragmentActivityHolder(openVideosFromMenu());
		waitFor("the playlist entry", new Callable<Boolean>(){
			public Boolean call(){
				// The third entry comes from the album in setUp's video.getAlbums answer.
				return h.bar().getNavigationItemCount()==3;
			}
		});
		api.clearRequests();
		// Answered before switching to the second entry, which requests this method.
		api.answer("execute.video.getUserVideos", execPage(video(OTHER, 21, "Party")));
		h.bar().setSelectedNavigationItem(2);
		waitFor("the album", new Callable<Boolean>(){
			public Boolean call(){
				return api.lastRequest("video.get")!=null;
			}
		});
		// 77 is the album_id from setUp's album answer.
		assertEquals("77", api.lastRequest("video.get").params.get("album_id"));
		h.bar().setSelectedNavigationItem(1);
		waitFor("videos of me", new Callable<Boolean>(){
			public Boolean call(){
				GridView g=grid(h.act);
				return g.getAdapter().getCount()>0 && "Party".equals(titleAt(g, 0));
			}
		});
		// The request's code parameter must carry user_id:1, which is ME.
		assertTrue(api.lastRequest("execute.video.getUserVideos").params.get("code").contains("user_id:1"));
	}

	/** The ActionBarSherlock bar of a wrapper screen. */
	static class SherlockFragmentActivityHolder{
		final Activity act;
		SherlockFragmentActivityHolder(Activity a){
			act=a;
		}
		com.actionbarsherlock.app.ActionBar bar(){
			return ((com.actionbarsherlock.app.SherlockFragmentActivity)act).getSupportActionBar();
		}
	}

	static VideoListFragment fragment(Activity act){
		// The wrapper hosts the fragment in its fragment_wrapper container.
		return (VideoListFragment)((com.actionbarsherlock.app.SherlockFragmentActivity)act).getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper);
	}

	@Test
	public void searchWithFiltersAndClosingRestoresTheList() throws Exception{
		final Activity act=openVideosFromMenu();
		VideoListFragment f=fragment(act);
		// searchView is private, so it is read through field.
		SearchView sv=(SearchView)field(f, "searchView");
		api.answer("execute.video.search", execPage(video(OTHER, 31, "Cats"), video(OTHER, 32, "More cats")));
		// The pause fits inside waitFor's roughly 5 s budget.
		sv.setQuery("cats", false); // typed: searched after the 1.5 s pause
		waitFor("the results", new Callable<Boolean>(){
			public Boolean call(){
				return "Cats".equals(titleAt(grid(act), 0));
			}
		});
		String code=api.lastRequest("execute.video.search").params.get("code");
		// A search with no filters asks for 20 results and carries no hd flag; the code is the
		// failure message so it is shown on failure.
		assertTrue(code, code.contains("q:\"cats\"") && code.contains("count:20") && !code.contains("hd:1"));
		ViewGroup filters=(ViewGroup)field(f, "filterBar");
		// Clearing here means the wait below can only succeed on a search sent after the spinners
		// change.
		api.clearRequests();
		((Spinner)filters.getChildAt(0)).setSelection(1);
		((Spinner)filters.getChildAt(1)).setSelection(2);
		waitFor("the filtered search", new Callable<Boolean>(){
			public Boolean call(){
				ApiStub.Request r=api.lastRequest("execute.video.search");
				// The test expects spinner 0 at position 1 to add hd:1 and spinner 1 at position 2
				// to add filters:"long".
				return r!=null && r.params.get("code").contains("hd:1") && r.params.get("code").contains("filters:\"long\"") && "Cats".equals(titleAt(grid(act), 0));
			}
		});
		// tapping a result plays it
		grid(act).performItemClick(null, 0, 0);
		Intent play=shadowOf(act).getNextStartedActivity();
		assertEquals(NewVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		// 31 is the id of the first result, Cats.
		assertEquals(31, ((VideoFile)play.getParcelableExtra("file")).vid);
		((SearchView.OnCloseListener)field(sv, "mOnCloseListener")).onClose();
		waitFor("the stored list", new Callable<Boolean>(){
			public Boolean call(){
				// Closing brings back the list from setUp's video.get answer, with Sea first.
				return "Sea".equals(titleAt(grid(act), 0));
			}
		});
	}

	@Test
	public void openingPostAndDeletingThereRemovesTheVideo() throws Exception{
		final Activity act=openVideosFromMenu();
		// Position 1 is Hills, id 12.
		grid(act).performItemClick(null, 1, 1);
		// my own video: the name comes from the saved profile
		Intent post=shadowOf(act).getNextStartedActivity();
		assertEquals("PostViewFragment", post.getStringExtra("class"));
		NewsEntry e=post.getBundleExtra("args").getParcelable("entry");
		assertEquals(12, e.postID);
		assertEquals(2, e.type);
		assertEquals("About Hills", e.text);
		// The result is delivered as if the post screen returned it, naming owner ME and video 12.
		shadowOf(act).receiveResult(post, 2, new Intent().putExtra("oid", ME).putExtra("pid", 12));
		find(act.getWindow().getDecorView(), VideoListView.class).localSearch("");
		waitFor("the list without the video", new Callable<Boolean>(){
			public Boolean call(){
				GridView g=grid(act);
				// With Hills gone, only Sea and Snow remain, so Snow moves to position 1.
				return g.getAdapter().getCount()==2 && "Snow".equals(titleAt(g, 1));
			}
		});
		assertEquals(2, find(act.getWindow().getDecorView(), VideoListView.class).getCount());
	}

	@Test
	public void deletingOwnVideoAsksThenRemovesIt() throws Exception{
		final Activity act=openVideosFromMenu();
		api.answer("video.delete", "{\"response\":1}");
		// The long-click listener is called directly on position 0, Sea with id 11; the view
		// argument is null.
		grid(act).getOnItemLongClickListener().onItemLongClick(grid(act), null, 0, 0);
		AlertDialog menu=ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(1); // Delete
		// The confirmation is a second dialog, so it is now the latest.
		AlertDialog confirm=ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the removal", new Callable<Boolean>(){
			public Boolean call(){
				// With Sea removed, Hills moves to position 0.
				return "Hills".equals(titleAt(grid(act), 0));
			}
		});
		assertEquals("11", api.lastRequest("video.delete").params.get("video_id"));
	}

	@Test
	public void addingAnotherUsersVideoFromSearch() throws Exception{
		final Activity act=openVideosFromMenu();
		api.answer("execute.video.search", execPage(video(OTHER, 31, "Cats")));
		api.answer("video.add", "{\"response\":99}");
		// Calling globalSearch directly skips the typing pause.
		find(act.getWindow().getDecorView(), VideoListView.class).globalSearch("cats");
		waitFor("the results", new Callable<Boolean>(){
			public Boolean call(){
				return "Cats".equals(titleAt(grid(act), 0));
			}
		});
		grid(act).getOnItemLongClickListener().onItemLongClick(grid(act), null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Add
		waitFor("the toast", new Callable<Boolean>(){
			public Boolean call(){
				return ShadowToast.getTextOfLatestToast()!=null;
			}
		});
		assertEquals("Video \"Cats\" added to your videos", ShadowToast.getTextOfLatestToast());
		// owner_id 5 is OTHER and video_id 31 is the Cats result.
		assertEquals("5", api.lastRequest("video.add").params.get("owner_id"));
		assertEquals("31", api.lastRequest("video.add").params.get("video_id"));
	}

	@Test
	public void pickedFileGoesToSendActivity() throws Exception{
		Activity act=openVideosFromMenu();
		// A synthetic menu item with id R.id.create stands in for tapping "+".
		fragment(act).onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(act, 0, R.id.create, 0, 0, "+"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // pick existing
		Intent pick=shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("video/*", pick.getType());
		Uri uri=Uri.parse("content://media/external/video/media/5");
		// The picker result goes straight to the fragment with request code 235 and a content URI.
		fragment(act).onActivityResult(235, Activity.RESULT_OK, new Intent().setData(uri));
		Intent send=shadowOf(act).getNextStartedActivity();
		assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
		// The picked URI must be forwarded unchanged as EXTRA_STREAM.
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void selectModeReturnsThePickedVideo() throws Exception{
		// The select extra puts the activity in pick mode.
		final Activity act=Robolectric.buildActivity(VideoListActivity.class, new Intent().putExtra("select", true)).setup().get();
		waitFor("the list", new Callable<Boolean>(){
			public Boolean call(){
				// More than two rows guarantees position 2, Snow, exists.
				return grid(act).getAdapter().getCount()>2;
			}
		});
		grid(act).performItemClick(null, 2, 2);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		VideoFile vf=shadowOf(act).getResultIntent().getParcelableExtra("video");
		assertEquals("Snow", vf.title);
		assertEquals(13, vf.vid);
		// video gives only an mp4_240 file, so url240 is set and url720 stays null.
		assertNotNull(vf.url240);
		assertNull(vf.url720);
	}

	@Test
	public void favouritesTabListsFavouriteVideos() throws Exception{
		api.answer("execute.fave.getVideos", execPage(video(OTHER, 41, "Liked clip")));
		final Activity act=Robolectric.buildActivity(FragmentWrapperActivity.class, new Intent().putExtra("class", "FaveFragment").putExtra("args", new Bundle())).setup().get();
		// Page 4 of the favourites pager is the one holding the video list.
		find(act.getWindow().getDecorView(), android.support.v4.view.ViewPager.class).setCurrentItem(4);
		final VideoListView v=find(act.getWindow().getDecorView(), VideoListView.class);
		waitFor("the favourite videos", new Callable<Boolean>(){
			public Boolean call(){
				return v.getCount()>0; // the stand-in repeats the page, so paging goes on
			}
		});
		// The first recorded favourites request must ask for offset 0 and count 50.
		assertTrue(api.getRequests().stream().filter(r -> "execute.fave.getVideos".equals(r.method)).findFirst().get().params.get("code").contains("offset:0,count:50"));
		GridView g=find(v, GridView.class);
		g.performItemClick(null, 0, 0);
		Intent post=shadowOf(act).getNextStartedActivity();
		NewsEntry e=post.getBundleExtra("args").getParcelable("entry");
		// Ann Lee comes from execPage's "u" entry for OTHER, the owner of clip 41.
		assertEquals("Ann Lee", e.userName);
		assertEquals(41, e.postID);
	}
}
