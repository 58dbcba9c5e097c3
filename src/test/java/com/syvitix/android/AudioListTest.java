/*
 * Robolectric tests for the music list screen, run in FragmentWrapperActivity against a local
 * ApiStub server that starts once for the class. setUp points the API and OAuth URLs at the stub,
 * logs in as user 1, clears the recorded requests and registers canned answers for the own list,
 * albums, recommendations and search. Each test opens the screen, polls with waitFor until the
 * adapter holds the expected rows, reads rows through the adapter, and checks the parameters the
 * stub recorded. When a test starts AudioPlayerService, tearDown destroys it and clears the static
 * sharedInstance.
 */
package com.syvitix.android;

import static com.syvitix.android.CoreTestSupport.screenshot;
import static com.syvitix.android.AudioTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.syvitix.android.cache.AudioCache;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stub.ApiStub;

/** The music list screen: own list, sources, search, playing and queueing from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioListTest {
	/**
	 * Shared by every test in the class; the canned answers are set again in each setUp.
	 */
	static ApiStub stub;
	/**
	 * Only playAndQueueFromList assigns this, so tearDown checks it for null.
	 */
	ServiceController<AudioPlayerService> service;

	@BeforeClass
	public static void startStub(){
		stub=new ApiStub(new File("stubs/data")).start();
	}

	@AfterClass
	public static void stopStub(){
		stub.stop();
	}

	@Before
	public void setUp(){
		// commit() writes synchronously, so the fragment reads the stub's URL when it opens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("api_url", stub.getBaseUrl()).putString("oauth_url", stub.getBaseUrl()).commit();
		// User id 1 here is why later asserts expect owner_id and user_id "1".
		Auth.setData("token", "secret", 1, false);
		// Without this, lastRequest could return a call from an earlier test, and the assertNull
		// in the search test would fail.
		stub.clearRequests();
		// The third track is raw JSON with no URL and album_id 7, so it is the only row the album
		// source shows.
		stub.answer("audio.get", list(track(1, 11, "Alpha", "First song", 125, "{base}/files/a.mp3"),
				track(1, 12, "Beta", "Second song", 200, "{base}/files/b.mp3"),
				"{\"id\":13,\"owner_id\":1,\"artist\":\"Gamma\",\"title\":\"Album song\",\"duration\":90,\"album_id\":7}"));
		stub.answer("audio.getAlbums", "{\"response\":{\"count\":1,\"items\":[{\"album_id\":7,\"title\":\"Road trip\"}]}}");
		stub.answer("audio.getRecommendations", "{\"response\":["+track(5, 51, "Delta", "Recommended", 100, null)+"]}");
		stub.answer("audio.search", list(track(9, 91, "Alphaville", "Server hit", 180, null)));
		AudioCache.refillIDs(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown(){
		if(service!=null)
			service.destroy();
		AudioPlayerService.sharedInstance=null;
	}

	/**
	 * setup() takes the activity through create, start and resume, so the fragment has started
	 * loading when this returns.
	 */
	private FragmentWrapperActivity open(Bundle args){
		Intent i=new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class);
		i.putExtra("class", "AudioListFragment");
		i.putExtra("args", args);
		return Robolectric.buildActivity(FragmentWrapperActivity.class, i).setup().get();
	}

	/**
	 * Returns null until the fragment has built its list, which is why every wait checks
	 * lv(a)!=null first.
	 */
	private static ListView lv(FragmentWrapperActivity a){
		return find(a.findViewById(R.id.fragment_wrapper), ListView.class);
	}

	/**
	 * Builds a new row view with no convertView, so any position can be read, even one not on
	 * screen. The result has the form "Artist - Title".
	 */
	private static String row(ListView lv, int pos){
		ListAdapter ad=lv.getAdapter();
		View v=ad.getView(pos, null, lv);
		return ((TextView)v.findViewById(R.id.audio_artist)).getText()+" - "+((TextView)v.findViewById(R.id.audio_title)).getText();
	}

	@Test
	public void sideMenuOpensOwnList() throws Exception{
		final MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu=find(main.getWindow().getDecorView(), MenuListView.class).list;
		// Positions include the header views, so the scan starts after them; pos stays -1 if no
		// item has id 8.
		int pos=-1;
		for(int i=menu.getHeaderViewsCount();i<menu.getAdapter().getCount();i++)
			if(menu.getAdapter().getItemId(i)==8)
				pos=i;
		menu.performItemClick(null, pos, 8);
		Intent next=shadowOf(main).getNextStartedActivity();
		assertEquals("AudioListFragment", next.getStringExtra("class"));
		final FragmentWrapperActivity a=Robolectric.buildActivity(FragmentWrapperActivity.class, next).setup().get();
		// Three rows means all of the audio.get answer has loaded, including the album track at
		// position 2.
		waitFor(() -> lv(a)!=null && lv(a).getAdapter().getCount()==3);
		assertEquals("1", stub.lastRequest("audio.get").params.get("owner_id"));
		assertEquals("Alpha - First song", row(lv(a), 0));
		assertEquals("Gamma - Album song", row(lv(a), 2));
		screenshot(a, "audio_list");
	}

	@Test
	public void switchSources() throws Exception{
		final FragmentWrapperActivity a=open(new Bundle());
		// The own list has four sources in the action bar's navigation list.
		waitFor(() -> lv(a)!=null && lv(a).getAdapter().getCount()==3 && a.getSupportActionBar().getNavigationItemCount()==4);
		// Source 3 is the album: one idle() is enough to leave only the album_id 7 track.
		a.getSupportActionBar().setSelectedNavigationItem(3);
		idle();
		assertEquals(1, lv(a).getAdapter().getCount());
		assertEquals("Gamma - Album song", row(lv(a), 0));
		// Source 1 loads recommendations from the stub, so this needs waitFor instead of idle().
		a.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor(() -> lv(a).getAdapter().getCount()==1 && row(lv(a), 0).startsWith("Delta"));
		assertEquals("1", stub.lastRequest("audio.getRecommendations").params.get("user_id"));
	}

	@Test
	public void otherOwnerAndSelectMode() throws Exception{
		Bundle args=new Bundle();
		// A negative uid reaches the request unchanged as owner_id "-5".
		args.putInt("uid", -5);
		args.putCharSequence("username", "Band");
		// In select mode a tap returns the track as the activity result and does not play it.
		args.putBoolean("select", true);
		final FragmentWrapperActivity a=open(args);
		waitFor(() -> lv(a)!=null && lv(a).getAdapter().getCount()==3);
		assertEquals("-5", stub.lastRequest("audio.get").params.get("owner_id"));
		// the owner's music, saved and the album; no recommendations for a community
		waitFor(() -> a.getSupportActionBar().getNavigationItemCount()==3);
		// Position 1 is "Beta", whose aid is 12.
		lv(a).performItemClick(null, 1, 0);
		assertTrue(a.isFinishing());
		AudioFile f=shadowOf(a).getResultIntent().getParcelableExtra("audio");
		assertEquals(12, f.aid);
	}

	@Test
	public void searchFiltersThenAsksServer() throws Exception{
		final FragmentWrapperActivity a=open(new Bundle());
		waitFor(() -> lv(a)!=null && lv(a).getAdapter().getCount()==3);
		layout(a);
		SearchView sv=find(a.getWindow().getDecorView(), SearchView.class);
		sv.setIconified(false);
		// The query filters local rows first: "alpha" matches only the "Alpha" track, and no
		// server call is made yet.
		sv.setQuery("alpha", false);
		idle();
		assertEquals(1, lv(a).getAdapter().getCount());
		assertNull(stub.lastRequest("audio.search"));
		Thread.sleep(10);
		// Moving the main looper 1600 ms forward lets the delayed server search fire. The list
		// then has three rows, with the stub's hit at position 2.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
		waitFor(() -> lv(a).getAdapter().getCount()==3);
		assertEquals("alpha", stub.lastRequest("audio.search").params.get("q"));
		assertEquals("Alphaville - Server hit", row(lv(a), 2));
	}

	@Test
	public void emptyOwnListSaysSo() throws Exception{
		// Overrides the setUp answer for this test only, so the own list comes back empty.
		stub.answer("audio.get", list());
		final FragmentWrapperActivity a=open(new Bundle());
		// The count stays zero here, so the wait is for the request instead.
		waitFor(() -> lv(a)!=null && stub.lastRequest("audio.get")!=null);
		layout(a);
		SearchView sv=find(a.getWindow().getDecorView(), SearchView.class);
		sv.setIconified(false);
		// Typing and then clearing the query returns to the unfiltered list, so the empty view
		// must show the own-list message.
		sv.setQuery("x", false);
		sv.setQuery("", false);
		idle();
		View empty=lv(a).getEmptyView();
		assertEquals(a.getString(R.string.no_audios_me), ((TextView)empty.findViewById(R.id.empty_text)).getText().toString());
	}

	@Test
	public void playAndQueueFromList() throws Exception{
		final FragmentWrapperActivity a=open(new Bundle());
		waitFor(() -> lv(a)!=null && lv(a).getAdapter().getCount()==3);
		// Tapping row 1 starts the service with action 2, position 1 and all three tracks under
		// "list_al".
		lv(a).performItemClick(null, 1, 0);
		Intent start=shadowOf(a).getNextStartedService();
		assertEquals(2, start.getIntExtra("action", 0));
		assertEquals(1, start.getIntExtra("position", -1));
		assertEquals(3, start.getParcelableArrayListExtra("list_al").size());
		// Gives ShadowMediaPlayer a 200-second entry for b.mp3 so the service can prepare it.
		AudioPlayerTest.addMedia(stub.getBaseUrl()+"/files/b.mp3");
		// Robolectric does not run services by itself, so the captured start intent is fed to a
		// service built here.
		service=Robolectric.buildService(AudioPlayerService.class, start).create().startCommand(0, 1);
		waitFor(() -> AudioPlayerService.sharedInstance.getCurrentFile()!=null && !AudioPlayerService.sharedInstance.initing);
		assertEquals(12, AudioPlayerService.sharedInstance.getCurrentFile().aid);
		// the row of the playing track shows the playing icon, the mini-player bar shows it
		waitFor(() -> a.findViewById(R.id.audio_panel_switcher).isShown());
		layout(a);
		// getChildAt counts from the first visible row, so this subtracts it to reach adapter
		// position 1.
		View row=lv(a).getChildAt(1-lv(a).getFirstVisiblePosition());
		assertEquals(View.VISIBLE, row.findViewById(R.id.audio_play_icon).getVisibility());
		assertEquals("Beta", ((TextView)a.findViewById(R.id.audio_panel_artist)).getText().toString());
		screenshot(a, "audio_list_playing");
		// a long press on a track of another source queues it
		a.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor(() -> lv(a).getAdapter().getCount()==1 && row(lv(a), 0).startsWith("Delta"));
		layout(a);
		assertTrue(lv(a).getOnItemLongClickListener().onItemLongClick(lv(a), lv(a).getChildAt(0), 0, 0));
		assertEquals(a.getString(R.string.audio_added_to_queue), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(4, AudioPlayerService.sharedInstance.getPlaylistLength());
	}
}
