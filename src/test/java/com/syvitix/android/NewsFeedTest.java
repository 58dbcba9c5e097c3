/*
 * Exercises the launcher's news feed under Robolectric against an ApiStub server, building answers
 * with post() and feed(). setUp clears the static Posts.feed and Posts.preloadedFeed lists, logs
 * in and sets a twelve-post default answer, so each test starts from a known feed. home() then
 * waits until the NewsView shows the expected row count. Tests act through clicks, menus,
 * action-bar navigation, a broadcast and lifecycle calls, then wait for the view's count or the
 * last recorded request to change. A screen opened from the feed is built from the intent the
 * launcher started, so each such screen costs exactly one getNextStartedActivity read.
 */
package com.syvitix.android;

import static com.syvitix.android.CoreTestSupport.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.syvitix.android.data.Posts;
import com.syvitix.android.fragments.NewsFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** The news feed from the launcher: browse, sources, empty-feed buttons, new posts, post screen, delete, like, new post, search, live updates, cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsFeedTest{
	private static ApiStub stub;
	/** The stand-in of the running test class, named in waitFor's failures. */
	static ApiStub stubInUse;
	/**
	 * Seconds since the epoch, taken once; post dates are NOW-100*id, so lower ids are newer.
	 */
	private static final int NOW=(int)(System.currentTimeMillis()/1000);
	/** 10 rows shown, 2 kept back: the end of the list is off screen, so nothing pages by itself. */
	static final int[] PAGE={1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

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
		stubInUse=stub;
		// Native graphics (and its buffer classes) set up on this thread first: the image loader
		// threads decode avatars
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		// Posts keeps the feed in static lists, which would otherwise carry rows from the previous
		// test into this one.
		stub.clearRequests();
		Posts.feed.clear();
		Posts.preloadedFeed.clear();
		Auth.setData("token", "secret", 1, false);
		// next_from "p2" is what browseFeedPagesAndKeepsCursor expects to be saved and sent back.
		stub.answer("newsfeed.get", feed("p2", PAGE));
	}

	static String post(int id){
		// Post 3 has source -5, which matches the group with id 5 in feed()'s groups, so one row
		// is a group post; every other post comes from profile 2.
		return "{\"type\":\"post\",\"source_id\":"+(id==3 ? -5 : 2)+",\"post_id\":"+id+",\"from_id\":"+(id==3 ? -5 : 2)+",\"date\":"+(NOW-100*id)
				+",\"text\":\"Post number "+id+"\",\"comments\":{\"count\":2,\"can_post\":1},\"likes\":{\"count\":3,\"user_likes\":0},"
				+"\"reposts\":{\"count\":1,\"user_reposted\":0},\"can_delete\":1}";
	}

	/**
	 * With no ids the items array is empty, which emptyFeedButtonsOpenSuggestions uses to get an
	 * empty feed.
	 */
	static String feed(String next, int... ids){
		StringBuilder sb=new StringBuilder("{\"response\":{\"items\":[");
		for(int i=0;i<ids.length;i++)
			sb.append(i>0 ? "," : "").append(post(ids[i]));
		return sb.append("],\"profiles\":[{\"id\":2,\"first_name\":\"Anna\",\"last_name\":\"Lee\",\"photo_rec\":\"{base}/files/photo1.png\"}],"
				+"\"groups\":[{\"id\":5,\"name\":\"Cat lovers\",\"photo_50\":\"{base}/files/photo1.png\"}],\"next_from\":\""+next+"\"}}").toString();
	}

	/**
	 * The loop matches FeedbackTestSupport.waitFor, but a failure lists every recorded request as
	 * method@start_from, showing which pages were asked for.
	 */
	static void waitFor(Callable<Boolean> cond) throws Exception{
		for(int i=0;i<300;i++){
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if(cond.call())
				return;
			Thread.sleep(20);
		}
		StringBuilder sb=new StringBuilder("condition not reached; requests:");
		for(ApiStub.Request r:stubInUse.getRequests())
			sb.append(" ").append(r.method).append(r.params.containsKey("start_from") ? "@"+r.params.get("start_from") : "");
		throw new AssertionError(sb.toString());
	}

	static void layout(Activity a){
		View root=a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
	}

	private ActivityController<MainActivity> controller;

	/** The home screen with its feed loaded. */
	private NewsView openHome(final int rows) throws Exception{
		controller=home(rows);
		return newsView(controller.get());
	}

	/** Starts the launcher and waits until its feed shows the given number of posts. */
	static ActivityController<MainActivity> home(final int rows) throws Exception{
		// setup() runs create, start and resume, so the feed starts loading at once.
		final ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				// The fragment has no view until it is created, so newsView can return null early
				// on.
				return newsView(c.get())!=null && newsView(c.get()).getCount()==rows;
			}
		});
		layout(c.get());
		return c;
	}

	/** The feed of the home screen (the fragment's view is the NewsView, or a frame around it). */
	static NewsView newsView(android.support.v4.app.FragmentActivity a){
		// Throws NullPointerException if no fragment is tagged "news".
		View v=a.getSupportFragmentManager().findFragmentByTag("news").getView();
		if(v==null)
			return null;
		return (NewsView)(v instanceof NewsView ? v : ((android.view.ViewGroup)v).getChildAt(0));
	}

	/** The list row showing the given text, or null. */
	static View rowWithText(ListView list, String text){
		for(int i=0;i<list.getChildCount();i++){
			View v=list.getChildAt(i);
			// Unlike FeedbackTestSupport.findText, this also matches hidden views.
			if(findText(v, text))
				return v;
		}
		return null;
	}

	static boolean findText(View v, String text){
		if(v instanceof TextView && text.equals(((TextView)v).getText().toString()))
			return true;
		if(v instanceof android.view.ViewGroup){
			for(int i=0;i<((android.view.ViewGroup)v).getChildCount();i++)
				if(findText(((android.view.ViewGroup)v).getChildAt(i), text))
					return true;
		}
		return false;
	}

	@Test
	public void browseFeedPagesAndKeepsCursor() throws Exception{
		final NewsView v=openHome(10);
		assertNotNull(rowWithText(v.list, "Post number 1"));
		assertNotNull(rowWithText(v.list, "Anna Lee"));
		screenshot(controller.get(), "news_feed");
		// next_from of the first answer is saved as feed_from, so paging can resume from it.
		assertEquals("p2", controller.get().getSharedPreferences("news", 0).getString("feed_from", null));
		// scrolling to the end shows the two kept back and asks for the next page
		stub.answer("newsfeed.get", feed("p3", 13, 14));
		// Selecting the last row reaches the end: the two kept-back posts are shown (10 plus 2
		// gives 12) and the next page is requested.
		v.list.setSelection(v.list.getCount()-1);
		layout(controller.get());
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return v.getCount()==12 && stub.lastRequest("newsfeed.get").params.containsKey("start_from");
			}
		});
		assertEquals("p2", stub.lastRequest("newsfeed.get").params.get("start_from"));
	}

	@Test
	public void switchSources() throws Exception{
		openHome(10);
		// recommendations, friends, groups, then the custom list "Close friends" (id 1) from newsfeed.getLists
		final String[] sources={null, "recommended", "friends,following", "groups,pages", null, "list1"};
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return controller.get().getSupportActionBar().getNavigationItemCount()==6;
			}
		});
		// Built-in sources are stored as 0, -1, -2 and -3, and the custom list by its id, 1.
		final int[] saved={0, -1, -2, -3, 0, 1};
		// Items 0 and 4 are skipped because 0 is already selected and 4 starts another activity.
		for(final int item:new int[]{1, 2, 3, 5}){
			stub.clearRequests();
			stub.answer("newsfeed.get", feed("x", PAGE));
			controller.get().getSupportActionBar().setSelectedNavigationItem(item);
			waitFor(new Callable<Boolean>(){
				public Boolean call(){
					ApiStub.Request r=stub.lastRequest("newsfeed.get");
					NewsView v=newsView(controller.get());
					return r!=null && sources[item].equals(r.params.get("source_ids")) && v.getList()==saved[item] && v.getCount()==10;
				}
			});
			// The choice is stored as feed_list in the null-named preferences, so it survives a
			// restart.
			assertEquals(saved[item], controller.get().getSharedPreferences((String)null, 0).getInt("feed_list", 0));
		}
	}

	@Test
	public void emptyFeedButtonsOpenSuggestions() throws Exception{
		stub.answer("newsfeed.get", feed("0"));
		controller=Robolectric.buildActivity(MainActivity.class).setup();
		final NewsView v=newsView(controller.get());
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return v.emptyView.getVisibility()==View.VISIBLE && stub.lastRequest("newsfeed.get")!=null;
			}
		});
		// a reply the screen can't read shows its error
		stub.answer("execute.friends.getSuggestions", "{\"response\":{\"f\":[]}}");
		v.emptyView.findViewById(R.id.empty_button).performClick();
		// The suggestions screen is built from the launcher's intent so that its load and toast
		// actually run.
		Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return "Error".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		stub.answer("execute.friends.getSuggestions", "{\"response\":{\"f\":[{\"id\":8,\"first_name\":\"Boris\",\"last_name\":\"Ivanov\",\"photo_rec\":\"\"}],\"ct\":[],\"cn\":[],\"mc\":0}}");
		stub.answer("groups.getCatalog", "{\"response\":{\"count\":1,\"items\":[{\"id\":9,\"name\":\"Chess club\"}]}}");
		// news (find friends), then the groups feed (find groups)
		String[][] cases={{"Find friends", "SuggestionsFriendsFragment", "Boris Ivanov"}, {"Find groups", "SuggestionsRecommendationsFragment", "Chess club"}};
		for(String[] c:cases){
			if(c[1].equals("SuggestionsRecommendationsFragment")){
				// Source 3, the groups feed, turns the empty button into "Find groups" and saves
				// -3.
				controller.get().getSupportActionBar().setSelectedNavigationItem(3);
				waitFor(new Callable<Boolean>(){
					public Boolean call(){
						return v.getList()==-3 && v.emptyView.getVisibility()==View.VISIBLE;
					}
				});
			}
			TextView btn=(TextView)v.emptyView.findViewById(R.id.empty_button);
			assertEquals(c[0], btn.getText().toString());
			btn.performClick();
			Intent i=shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(c[1], i.getStringExtra("class"));
			final Activity s=Robolectric.buildActivity(FragmentWrapperActivity.class, i).setup().get();
			final String name=c[2];
			waitFor(new Callable<Boolean>(){
				public Boolean call(){
					layout(s);
					return findText(s.getWindow().getDecorView(), name);
				}
			});
		}
	}

	@Test
	public void newPostsBannerOnReturn() throws Exception{
		final NewsView v=openHome(10);
		// The new answer puts post 20 above the same twelve; pause and resume trigger a refresh,
		// and only post 20 counts as new.
		stub.answer("newsfeed.get", feed("p2", 20, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
		controller.pause().resume();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return v.newNews.size()==1;
			}
		});
		// The banner is added as the NewsView's last child.
		View banner=v.getChildAt(v.getChildCount()-1);
		assertEquals("1 new post", ((TextView)banner).getText().toString());
		banner.performClick();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				// 10 rows plus the one new post.
				return v.getCount()==11;
			}
		});
		assertEquals(20, v.news.get(0).postID);
	}

	@Test
	public void openPostAndComment() throws Exception{
		final NewsView v=openHome(10);
		View row=rowWithText(v.list, "Post number 1");
		// The row's position comes from getPositionForView; the id argument 0 is not used by the
		// assertions.
		v.list.performItemClick(row, v.list.getPositionForView(row), 0);
		Intent i=shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("PostViewFragment", i.getStringExtra("class"));
		stub.answer("wall.getComments", "{\"response\":{\"count\":2,\"items\":[{\"id\":1,\"from_id\":2,\"date\":"+NOW+",\"text\":\"First!\"},{\"id\":2,\"from_id\":2,\"date\":"+NOW+",\"text\":\"Nice post\"}],\"profiles\":[{\"id\":2,\"first_name\":\"Anna\",\"last_name\":\"Lee\"}]}}");
		final Activity pv=Robolectric.buildActivity(FragmentWrapperActivity.class, i).setup().get();
		final ListView list=(ListView)pv.findViewById(R.id.post_view_list);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				// Two comments plus the post's header views.
				return list.getAdapter().getCount()==list.getHeaderViewsCount()+2;
			}
		});
		layout(pv);
		assertNotNull(rowWithText(list, "Nice post"));
		screenshot(pv, "news_post_view");
		stub.answer("wall.createComment", "{\"response\":{\"comment_id\":3}}");
		((EditText)pv.findViewById(R.id.post_view_comment_edit)).setText("Me too");
		pv.findViewById(R.id.post_view_comment_send).performClick();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				// The post screen updates the same entry the feed shows, so its count goes from 2
				// to 3.
				return v.news.get(0).numComments==3;
			}
		});
		assertEquals("Me too", stub.lastRequest("wall.createComment").params.get("message"));
		assertEquals("3", ((TextView)list.findViewById(R.id.post_comments)).getText().toString());
	}

	@Test
	public void postMenuDelete() throws Exception{
		final NewsView v=openHome(10);
		View header=rowWithText(v.list, "Anna Lee");
		header.findViewById(R.id.post_options_btn).performClick();
		PopupMenu menu=ShadowPopupMenu.getLatestPopupMenu();
		android.view.MenuItem del=null;
		for(int i=0;i<menu.getMenu().size();i++)
			if("Delete".equals(menu.getMenu().getItem(i).getTitle().toString()))
				del=menu.getMenu().getItem(i);
		// The menu item is found by its title and its listener called directly; the delete answer
		// is set before the confirm button sends the request.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(del);
		stub.answer("wall.delete", "{\"response\":1}");
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return v.getCount()==9;
			}
		});
		// The deleted post is post 1, the first row.
		assertEquals("1", stub.lastRequest("wall.delete").params.get("post_id"));
	}

	@Test
	public void likeFromFooter() throws Exception{
		final NewsView v=openHome(10);
		stub.answer("likes.add", "{\"response\":{\"likes\":4,\"reposts\":1}}");
		View footer=null;
		// The first child that holds a post_likes view is the footer of the first post.
		for(int i=0;i<v.list.getChildCount() && footer==null;i++)
			if(v.list.getChildAt(i).findViewById(R.id.post_likes)!=null)
				footer=v.list.getChildAt(i);
		footer.findViewById(R.id.post_likes).performClick();
		// The count already reads 4 before waitFor runs the looper, so the footer updates before
		// the request completes.
		assertEquals("4", ((TextView)footer.findViewById(R.id.post_likes)).getText().toString());
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return stub.lastRequest("likes.add")!=null;
			}
		});
		assertEquals("post", stub.lastRequest("likes.add").params.get("type"));
		assertTrue(v.news.get(0).flag(8));
	}

	@Test
	public void writeNewPostAppearsOnTop() throws Exception{
		final NewsView v=openHome(10);
		stub.answer("wall.post", "{\"response\":{\"post_id\":99}}");
		shadowOf(controller.get()).clickMenuItem(R.id.newpost);
		Intent i=shadowOf(controller.get()).getNextStartedActivity();
		// The new post screen is built from the intent the menu item started.
		final NewPostActivity np=Robolectric.buildActivity(NewPostActivity.class, i).setup().get();
		((EditText)np.findViewById(R.id.new_post_text)).setText("Hello world");
		np.findViewById(R.id.new_post_send).performClick();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				// 10 rows plus the new post; the activity must also be finishing.
				return np.isFinishing() && v.getCount()==11;
			}
		});
		assertEquals(99, v.news.get(0).postID);
		assertEquals("Hello world", stub.lastRequest("wall.post").params.get("message"));
	}

	@Test
	public void searchFromActionBar() throws Exception{
		openHome(10);
		// Item 4 starts the search activity and resets the selection to 0, as the next assertion
		// checks.
		controller.get().getSupportActionBar().setSelectedNavigationItem(4);
		Intent i=shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(NewsfeedSearchActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(0, controller.get().getSupportActionBar().getSelectedNavigationIndex());
		stub.answer("newsfeed.search", feed("s2", 2));
		final NewsfeedSearchActivity a=Robolectric.buildActivity(NewsfeedSearchActivity.class, i).setup().get();
		EditText field=(EditText)a.getWindow().getDecorView().findViewById(R.id.abs__search_src_text);
		field.requestFocus();
		// The shadow's focus is set as well so that the editor action finds a focused field.
		shadowOf(a).setCurrentFocus(field);
		field.setText("cats");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return stub.lastRequest("newsfeed.search")!=null && ((NewsView)((android.view.ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0)).getCount()>=1;
			}
		});
		assertEquals("cats", stub.lastRequest("newsfeed.search").params.get("q"));
		screenshot(a, "news_search");
	}

	@Test
	public void liveDeleteBroadcastRemovesRow() throws Exception{
		final NewsView v=openHome(10);
		// The broadcast is sent with the permission the receiver requires; owner 2 and post 2
		// match the second row.
		Intent i=new Intent("com.syvitix.android.POST_DELETED").putExtra("owner_id", 2).putExtra("post_id", 2);
		RuntimeEnvironment.getApplication().sendBroadcast(i, "com.syvitix.android.permission.ACCESS_DATA");
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return v.getCount()==9;
			}
		});
	}

	@Test
	public void secondStartShowsCachedFeedWhenOffline() throws Exception{
		openHome(10);
		// The first activity is destroyed and the in-memory feed cleared, so the second start must
		// get the posts elsewhere: the server now answers with an error.
		controller.pause().stop().destroy();
		Posts.feed.clear();
		stub.answer("newsfeed.get", "{\"error\":{\"error_code\":10,\"error_msg\":\"down\"}}");
		NewsView v=openHome(10);
		// The first row matches the saved feed, not the error answer.
		assertEquals("Post number 1", v.news.get(0).text);
	}
}
