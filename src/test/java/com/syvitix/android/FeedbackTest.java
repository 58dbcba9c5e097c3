/*
 * Tests the feedback screen's notifications and comments tabs under Robolectric, with ApiStub
 * answering notifications.get and newsfeed.getComments. The notifications.get answers are built by
 * notifications(). NotificationsView and LongPollService keep their lists and the unread counter
 * in static fields, so setUp resets them and the recorded requests before each test. openFeedback
 * waits until the cached first page and then the server refresh have both loaded and rows are laid
 * out. The tests then click rows, the menu filter and the pager, and compare what was started or
 * the parameters of the last request. Each wait lays out the window at 720x1280 so the list
 * actually creates row views.
 */
package com.syvitix.android;

import static com.syvitix.android.FeedbackTestSupport.find;
import static com.syvitix.android.FeedbackTestSupport.findText;
import static com.syvitix.android.FeedbackTestSupport.layout;
import static com.syvitix.android.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.syvitix.android.api.NotificationEntry;
import com.syvitix.android.ui.RefreshableListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** Feedback (side menu item 2): the notifications tab with its three row kinds, taps, refresh, paging and filter; the comments tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The window's own size is the 720x1280 that layout() uses: a list that changes size on every frame pins itself to
// its first row and drops a pending setSelection
@Config(qualifiers="w720dp-h1280dp")
public class FeedbackTest{
	/**
	 * Shared by every test; started once in startStub and stopped in stopStub.
	 */
	private static ApiStub stub;
	/**
	 * Seconds since the epoch, taken once when the class loads; every date in the JSON is an
	 * offset from it, so NOW-60 reads as a minute ago.
	 */
	private static final int NOW=(int)(System.currentTimeMillis()/1000);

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
		stub.clearRequests();
		NotificationsView.reset();
		LongPollService.numNotifications=0;
		// The default answer is the three fixed rows; paging tests replace it before opening the
		// screen.
		stub.answer("notifications.get", notifications(3, 0));
	}

	private static final String PROFILES="\"profiles\":[{\"id\":1001,\"first_name\":\"Anna\",\"last_name\":\"Lee\",\"sex\":1,\"photo_rec\":\"{base}/files/photo1.png\"},"
			+"{\"id\":1002,\"first_name\":\"Boris\",\"last_name\":\"Ivanov\",\"sex\":2,\"photo_rec\":\"{base}/files/photo1.png\"}]";

	/** A comment on a post, a like by two users and a wall post; then follows up to n items in all. */
	static String notifications(int n, int total){
		StringBuilder sb=new StringBuilder("{\"response\":{\"items\":[");
		for(int i=0;i<n;i++){
			if(i>0)
				sb.append(',');
			switch(i){
				case 0:
					sb.append("{\"type\":\"comment_post\",\"date\":"+(NOW-60)+",\"feedback\":{\"id\":71,\"from_id\":1001,\"text\":\"Nice trip!\"},"
							+"\"parent\":{\"id\":5,\"owner_id\":1,\"from_id\":1,\"date\":"+(NOW-600)+",\"text\":\"My trip\"}}");
					break;
				case 1:
					sb.append("{\"type\":\"like_post\",\"date\":"+(NOW-120)+",\"feedback\":{\"items\":[{\"from_id\":1002},{\"from_id\":1001}]},"
							+"\"parent\":{\"id\":6,\"owner_id\":1,\"from_id\":1,\"date\":"+(NOW-900)+",\"text\":\"Hello all\"}}");
					break;
				case 2:
					sb.append("{\"type\":\"wall\",\"date\":"+(NOW-180)+",\"feedback\":{\"id\":7,\"owner_id\":1,\"from_id\":1002,\"date\":"+(NOW-180)+",\"text\":\"Happy birthday!\"}}");
					break;
				default:
					sb.append("{\"type\":\"follow\",\"date\":"+(NOW-200-i)+",\"feedback\":{\"items\":[{\"from_id\":1001}]}}");
			}
		}
		return sb.append("],"+PROFILES+",\"count\":"+(total>0 ? total : n)+",\"next_from\":\"n"+n+"\"}}").toString();
	}

	private static NotificationsView notificationsView(Activity a){
		return find(a.getWindow().getDecorView(), NotificationsView.class);
	}

	/**
	 * Counts the recorded calls of one API method since the last clearRequests.
	 */
	private static int requests(String method){
		int n=0;
		for(ApiStub.Request r:stub.getRequests())
			if(method.equals(r.method))
				n++;
		return n;
	}

	private Activity openFeedback(final int rows) throws Exception{
		// The cached first page and the server refresh that follows make two notifications.get
		// requests. The isRefreshing check ensures the second load has ended and not merely
		// started. More than three list children shows that rows were laid out.
		final Activity a=FeedbackTestSupport.openFromMenu(stub, "FeedbackFragment", new Bundle());
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				layout(a);
				// the cached first page, then the refresh from the server that follows it, done (no load running)
				return requests("notifications.get")==2 && NotificationsView.notifications.size()==rows && notificationsView(a).getChildAt(0) instanceof RefreshableListView
						&& !((RefreshableListView)notificationsView(a).getChildAt(0)).isRefreshing() && ((ListView)notificationsView(a).getChildAt(0)).getChildCount()>3;
			}
		});
		return a;
	}

	@Test
	public void notificationsShowAllRowKindsAndOpenTheirTargets() throws Exception{
		Activity a=openFeedback(3);
		View root=a.getWindow().getDecorView();
		assertNotNull(findText(root, "Nice trip!"));
		assertNotNull(findText(root, "Anna Lee"));
		assertNotNull(findText(root, "Boris Ivanov +1"));
		assertNotNull(findText(root, "Happy birthday!"));
		CoreTestSupport.screenshot(a, "feedback_notifications");
		// the commenter's avatar opens the profile
		ListView list=(ListView)notificationsView(a).getChildAt(0);
		// Positions are offset by the list's header views; the first item is the comment row
		// because notifications() puts comment_post at index 0.
		View comment=list.getChildAt(list.getHeaderViewsCount());
		comment.findViewById(R.id.nc_user_photo).performClick();
		Intent it=shadowOf(a).getNextStartedActivity();
		assertEquals("ProfileFragment", it.getStringExtra("class"));
		// 1001 is the feedback's from_id in item 0, not the post owner.
		assertEquals(1001, it.getBundleExtra("args").getInt("id"));
		// its post link opens the post commented on
		comment.findViewById(R.id.nc_info).performClick();
		it=shadowOf(a).getNextStartedActivity();
		assertEquals("PostViewFragment", it.getStringExtra("class"));
		NewsEntry e=it.getBundleExtra("args").getParcelable("entry");
		// The post link targets parent.id 5, the commented post, not the comment id 71.
		assertEquals(5, e.postID);
		// the wall post row opens that post
		int pos=list.getHeaderViewsCount()+2;
		list.performItemClick(list.getChildAt(pos), pos, pos);
		it=shadowOf(a).getNextStartedActivity();
		assertEquals("PostViewFragment", it.getStringExtra("class"));
		assertEquals(7, ((NewsEntry)it.getBundleExtra("args").getParcelable("entry")).postID);
	}

	@Test
	public void pagesRefreshesAndFilters() throws Exception{
		// 40 items arrive with count 60; the screen shows 20 and keeps the other 20 in preloaded.
		stub.answer("notifications.get", notifications(40, 60));
		final Activity a=openFeedback(20);
		assertEquals(20, NotificationsView.preloaded.size());
		// the end of the list shows the 20 kept back and preloads the next page from where the server said
		stub.clearRequests();
		// Reaching the last row moves the 20 preloaded rows into view and fetches the next 20 in
		// the background with this answer.
		stub.answer("notifications.get", notifications(20, 60));
		ListView list=(ListView)notificationsView(a).getChildAt(0);
		list.setSelection(list.getCount()-1);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				layout(a);
				// the preloaded page is back in the buffer (a pull while it runs would be ignored)
				return NotificationsView.notifications.size()==40 && NotificationsView.preloaded.size()==20;
			}
		});
		ApiStub.Request r=stub.lastRequest("notifications.get");
		// offset 40 is 20 shown plus 20 preloaded, and start_from echoes next_from "n40" from the
		// first answer.
		assertEquals("40", r.params.get("offset"));
		assertEquals("20", r.params.get("count"));
		assertEquals("n40", r.params.get("start_from"));
		// pulling down reloads the first page and clears the unread counter
		LongPollService.numNotifications=4;
		stub.answer("notifications.get", notifications(3, 0));
		// onRefresh is called directly instead of simulating a pull gesture.
		notificationsView(a).onRefresh();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return NotificationsView.notifications.size()==3;
			}
		});
		assertEquals(0, LongPollService.numNotifications);
		// A refresh asks for the first page, so no start_from is sent.
		assertEquals(null, stub.lastRequest("notifications.get").params.get("start_from"));
		// the filter: untick likes and reposts, the choice is saved and asked for
		shadowOf(a).clickMenuItem(R.id.filter);
		AlertDialog dlg=ShadowAlertDialog.getLatestAlertDialog();
		ListView items=dlg.getListView();
		View d=dlg.getWindow().getDecorView();
		// The dialog is measured and laid out so its list creates item views; otherwise getChildAt
		// would return null.
		d.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		d.layout(0, 0, 600, d.getMeasuredHeight());
		assertEquals(6, items.getCount());
		// Item 3 starts checked; the clicks on items 3 and 4 untick the two entries named above.
		assertTrue(items.isItemChecked(3));
		items.performItemClick(items.getChildAt(3), 3, 3);
		items.performItemClick(items.getChildAt(4), 4, 4);
		stub.clearRequests();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The saved value keeps a '|' between the last two entries, while the request sends the
		// same entries joined by commas only; both forms are checked.
		assertEquals("wall,mentions,comments,followers|friends", a.getSharedPreferences((String)null, 0).getString("notifications_filter", null));
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return stub.lastRequest("notifications.get")!=null;
			}
		});
		assertEquals("wall,mentions,comments,followers,friends", stub.lastRequest("notifications.get").params.get("filters"));
	}

	@Test
	public void commentsTabLoadsWhenFirstShown() throws Exception{
		final Activity a=openFeedback(3);
		// Opening the screen must not load the comments tab.
		assertEquals(null, stub.lastRequest("newsfeed.getComments"));
		stub.answer("newsfeed.getComments", "{\"response\":{\"items\":[{\"type\":\"post\",\"source_id\":1002,\"post_id\":9,\"from_id\":1002,\"date\":"+(NOW-50)
				+",\"text\":\"Where to go next?\",\"comments\":{\"count\":1,\"list\":[{\"id\":3,\"from_id\":1001,\"date\":"+(NOW-40)+",\"text\":\"The sea\"}]}}],"
				+PROFILES+",\"next_from\":\"c2\",\"new_offset\":1}}");
		// Switching the pager to page 1 is what starts the comments load.
		find(a.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				layout(a);
				return findText(a.getWindow().getDecorView(), "Where to go next?")!=null;
			}
		});
		// next_from "c2" from the answer is stored as comments_from in the "news" preferences, for
		// the next page.
		assertEquals("c2", a.getSharedPreferences("news", 0).getString("comments_from", null));
		CoreTestSupport.screenshot(a, "feedback_comments");
	}
}
