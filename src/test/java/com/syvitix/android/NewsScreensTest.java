/*
 * Robolectric tests for screens reached from the main menu: the news ban list opened from
 * settings, the own wall, and the comments tab. Setup matches NewsPostTest and also queues the
 * shared feed page, because every test opens home first. Both cache tests load a screen, then
 * replace the method's answer with ERROR and reopen it. The data must then come from the first
 * visit.
 */
package com.syvitix.android;

import static com.syvitix.android.NewsFeedTest.home;
import static com.syvitix.android.NewsFeedTest.layout;
import static com.syvitix.android.NewsFeedTest.newsView;
import static com.syvitix.android.NewsFeedTest.rowWithText;
import static com.syvitix.android.CoreTestSupport.screenshot;
import static com.syvitix.android.NewsFeedTest.waitFor;
import static com.syvitix.android.NewsPostTest.find;
import static com.syvitix.android.NewsPostTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.syvitix.android.data.Posts;
import com.syvitix.android.fragments.SettingsFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** The news ban list from settings, and the post caches behind the own wall and the comments tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsScreensTest{
	private static ApiStub stub;
	private static final int NOW=(int)(System.currentTimeMillis()/1000);
	/**
	 * An API error response, queued in place of a method's answer to make later loads fail.
	 */
	private static final String ERROR="{\"error\":{\"error_code\":10,\"error_msg\":\"down\"}}";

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
		CoreTestSupport.pointAt(stub);
		NewsFeedTest.stubInUse=stub;
		// Native graphics (and its buffer classes) set up on this thread first: the image loader
		// threads decode avatars
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		stub.clearRequests();
		Posts.feed.clear();
		Posts.preloadedFeed.clear();
		Auth.setData("token", "secret", 1, false);
		stub.answer("newsfeed.get", NewsFeedTest.feed("p2", NewsFeedTest.PAGE));
	}

	@Test
	public void banListFromSettingsListsAndRemoves() throws Exception{
		final ActivityController<MainActivity> main=home(10);
		Activity settings=PeopleTest.openFromMenu(main.get(), 10);
		// Index 10 of the menu opens the settings screen, whose fragment is tagged "content".
		Preference pref=((SettingsFragment)settings.getFragmentManager().findFragmentByTag("content")).findPreference("newsBanned");
		// Calls the preference's listener directly, and it starts NewsfeedBanlistActivity.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		Intent i=shadowOf(settings).getNextStartedActivity();
		assertEquals(NewsfeedBanlistActivity.class.getName(), i.getComponent().getClassName());
		// Queued before the activity is built because it requests the banned list during setup.
		stub.answer("newsfeed.getBanned", "{\"response\":{\"profiles\":[{\"id\":2,\"first_name\":\"Anna\",\"last_name\":\"Lee\",\"photo_rec\":\"{base}/files/photo1.png\"}],"
				+"\"groups\":[{\"id\":5,\"name\":\"Cat lovers\",\"photo_50\":\"{base}/files/photo1.png\"}]}}");
		final Activity ban=Robolectric.buildActivity(NewsfeedBanlistActivity.class, i).setup().get();
		final ListView list=find(ban.getWindow().getDecorView(), ListView.class);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				layout(ban);
				return rowWithText(list, "Cat lovers")!=null;
			}
		});
		assertNotNull(rowWithText(list, "Anna Lee"));
		assertEquals(ban.getString(R.string.sett_news_banned), ban.getTitle().toString());
		screenshot(ban, "news_banlist");
		// a row opens its profile
		android.view.View group=rowWithText(list, "Cat lovers");
		list.performItemClick(group, list.getPositionForView(group), 0);
		Intent p=shadowOf(ban).getNextStartedActivity();
		assertEquals("ProfileFragment", p.getStringExtra("class"));
		// The group row opens its profile with the group's id negated, 5 becoming -5.
		assertEquals(-5, p.getBundleExtra("args").getInt("id"));
		// its button lifts the ban, and the feed reloads from its start
		stub.clearRequests();
		stub.answer("newsfeed.deleteBan", "{\"response\":1}");
		rowWithText(list, "Anna Lee").findViewById(R.id.flist_item_btn).performClick();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				layout(ban);
				ApiStub.Request r=stub.lastRequest("newsfeed.get");
				// A reload without "start_from" requests the first page rather than continuing
				// from p2.
				return rowWithText(list, "Anna Lee")==null && r!=null && !r.params.containsKey("start_from");
			}
		});
		assertEquals("2", stub.lastRequest("newsfeed.deleteBan").params.get("uids"));
		assertNotNull(rowWithText(list, "Cat lovers"));
	}

	@Test
	public void ownWallIsCachedForTheNextVisit() throws Exception{
		stub.answer("wall.get", "{\"response\":{\"count\":1,\"items\":[{\"id\":31,\"owner_id\":1,\"from_id\":1,\"date\":"+NOW+",\"text\":\"On my wall\"}],"
				+"\"profiles\":[{\"id\":1,\"first_name\":\"Ivan\",\"last_name\":\"Petrov\"}]}}");
		MainActivity main=home(10).get();
		// Index 0 of the menu opens the user's own wall (owner 1), which loads wall.get.
		final FragmentWrapperActivity first=PeopleTest.openFromMenu(main, 0);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return newsView(first)!=null && newsView(first).getCount()==1;
			}
		});
		// offline the next time: the wall comes from the cache
		stub.answer("wall.get", ERROR);
		final FragmentWrapperActivity second=PeopleTest.openFromMenu(main, 0);
		final ProfileView v=(ProfileView)newsView(second);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return v.getCount()==1 && !v.dataLoading;
			}
		});
		assertEquals("On my wall", v.news.get(0).text);
	}

	@Test
	public void commentsTabIsCachedForTheNextVisit() throws Exception{
		String post="{\"type\":\"post\",\"source_id\":2,\"post_id\":12,\"from_id\":2,\"date\":"+(NOW-300)+",\"text\":\"Talked about\","
				+"\"comments\":{\"count\":3,\"can_post\":1,\"list\":[{\"from_id\":2,\"text\":\"Last words\",\"date\":"+(NOW-10)+"}]}}";
		// page() gives 13 items, but the list holds 10, so the waits below compare with 10.
		stub.answer("newsfeed.getComments", page(post));
		MainActivity main=home(10).get();
		final NewsView first=commentsTab(PeopleTest.openFromMenu(main, 2));
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return first.getCount()==10;
			}
		});
		stub.answer("newsfeed.getComments", ERROR);
		// Clearing the log lets the null check below show that the second visit made no request at
		// all.
		stub.clearRequests();
		final Activity again=PeopleTest.openFromMenu(main, 2);
		final NewsView second=commentsTab(again);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return second.getCount()==10;
			}
		});
		assertNull(stub.lastRequest("newsfeed.getComments"));
		layout(again);
		assertNotNull(rowWithText(second.list, "Last words"));
		screenshot(again, "news_comments_tab");
		// at the end the next page goes on from the cursor saved with the cache
		stub.answer("newsfeed.getComments", NewsFeedTest.feed("p3", 20, 21));
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				// a layout after a change of the list's data keeps its place: the second one scrolls
				for(int n=0;n<2;n++){
					second.list.setSelection(second.list.getCount()-1);
					layout(again);
				}
				return second.getCount()==15;
			}
		});
		// the first page asked for after the cache (the scrolling may already have asked for p3)
		ApiStub.Request next=null;
		// The first getComments request after the cache should carry p2, the next_from saved with
		// the cached page.
		for(ApiStub.Request r:stub.getRequests())
			if(next==null && r.path.contains("/method/newsfeed.getComments"))
				next=r;
		assertEquals("p2", next.params.get("start_from"));
	}

	/** Selects the comments tab of the feedback screen and returns its list. */
	private static NewsView commentsTab(Activity a){
		ViewPager pager=find(a.getWindow().getDecorView(), ViewPager.class);
		// Switches to tab 1 without animation, then lays out so the pager's page views exist.
		pager.setCurrentItem(1, false);
		layout(a);
		// Returns the first NewsView among the pager's children, or null if there is none.
		for(int i=0;i<pager.getChildCount();i++)
			if(pager.getChildAt(i) instanceof NewsView)
				return (NewsView)pager.getChildAt(i);
		return null;
	}
}
