/*
 * Robolectric tests that act on a post row in the home feed, with the app pointed at a local API
 * stub. Each test queues canned JSON answers for API methods and opens the main activity. It then
 * works a row's popup menu, footer button, attachment view or item click, and checks three things:
 * the intent or service started, the parameters the stub recorded, and the rows shown afterwards.
 * One stub serves the whole class, and setUp clears its request log and the static post caches
 * before each test. Background loads are awaited with waitFor polls. The page, find and comments
 * helpers are shared with NewsScreensTest.
 */
package com.syvitix.android;

import static com.syvitix.android.NewsFeedTest.findText;
import static com.syvitix.android.NewsFeedTest.home;
import static com.syvitix.android.NewsFeedTest.layout;
import static com.syvitix.android.NewsFeedTest.newsView;
import static com.syvitix.android.NewsFeedTest.rowWithText;
import static com.syvitix.android.CoreTestSupport.screenshot;
import static com.syvitix.android.NewsFeedTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.syvitix.android.data.Posts;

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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** What a post row does: its menu, sharing from the footer, topics, photos, videos, audio, and a post with many comments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsPostTest{
	private static ApiStub stub;
	/**
	 * Current time in Unix seconds, the unit of the JSON "date" fields; posts subtract seconds
	 * from it so their dates stay recent and ordered.
	 */
	private static final int NOW=(int)(System.currentTimeMillis()/1000);
	/**
	 * Begins with a comma, so it can only be appended after another field inside a post object,
	 * just before its closing brace.
	 */
	private static final String COUNTS=",\"comments\":{\"count\":2,\"can_post\":1},\"likes\":{\"count\":3,\"user_likes\":0},\"reposts\":{\"count\":1,\"user_reposted\":0}";

	@BeforeClass
	public static void startStub(){
		// Started once for the class and stopped in stopStub, so every test shares one server.
		stub=new ApiStub(new File("stubs/data")).start();
	}

	@AfterClass
	public static void stopStub(){
		stub.stop();
	}

	@Before
	public void setUp(){
		// The stub is set before any activity is built, and NewsFeedTest gets the same one so the
		// helpers imported from it talk to this server.
		CoreTestSupport.pointAt(stub);
		NewsFeedTest.stubInUse=stub;
		// Native graphics (and its buffer classes) set up on this thread first: the image loader
		// threads decode avatars
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		// Clears the request log so lastRequest only sees this test's calls, and empties the
		// static feed lists so posts from an earlier test can't show in place of the stub's
		// answer.
		stub.clearRequests();
		Posts.feed.clear();
		Posts.preloadedFeed.clear();
		// Logs in as user id 1, the author id that MY_REPOST and MY_POST use for posts of one's
		// own.
		Auth.setData("token", "secret", 1, false);
	}

	/**
	 * A feed page of the given items followed by Anna's posts 1..12 (the feed shows 10 posts, so its
	 * end stays off screen and nothing pages by itself), with Anna (2), me (1) and the group 5 as authors.
	 */
	static String page(String... items){
		// Each given item is written with a trailing comma, and posts 1..12 follow with a comma
		// before all but the first. Two items give "[A,B,post1,...,post12]", so items must be
		// whole JSON objects; "next_from" p2 is the cursor for the following page.
		StringBuilder sb=new StringBuilder("{\"response\":{\"items\":[");
		for(int i=0;i<items.length;i++)
			sb.append(items[i]).append(",");
		for(int id=1;id<=12;id++)
			sb.append(id>1 ? "," : "").append(NewsFeedTest.post(id));
		return sb.append("],\"profiles\":[{\"id\":2,\"first_name\":\"Anna\",\"last_name\":\"Lee\",\"photo_rec\":\"{base}/files/photo1.png\"},"
				+"{\"id\":1,\"first_name\":\"Ivan\",\"last_name\":\"Petrov\"}],"
				+"\"groups\":[{\"id\":5,\"name\":\"Cat lovers\",\"photo_50\":\"{base}/files/photo1.png\"}],\"next_from\":\"p2\"}}").toString();
	}

	private ActivityController<MainActivity> controller;

	private NewsView openHome(String feed, int rows) throws Exception{
		// The answer has to be queued before home() because opening home requests the feed at
		// once.
		stub.answer("newsfeed.get", feed);
		controller=home(rows);
		return newsView(controller.get());
	}

	/** The header row of the post whose row shows the given text. */
	private static View headerOf(ListView list, String text){
		// Starts from the row holding the text and steps back toward the first visible position.
		// The first child holding an options button is the header, which sits at or above the text
		// row. Returns null if the header has scrolled off screen.
		View row=rowWithText(list, text);
		for(int pos=list.getPositionForView(row);pos>=list.getFirstVisiblePosition();pos--){
			View v=list.getChildAt(pos-list.getFirstVisiblePosition());
			if(v.findViewById(R.id.post_options_btn)!=null)
				return v;
		}
		return null;
	}

	/** Opens the post's menu and returns its titles. */
	private static List<String> openMenu(ListView list, String text){
		headerOf(list, text).findViewById(R.id.post_options_btn).performClick();
		// ShadowPopupMenu keeps the last popup shown, which is the one the click just opened.
		PopupMenu menu=ShadowPopupMenu.getLatestPopupMenu();
		ArrayList<String> titles=new ArrayList<String>();
		for(int i=0;i<menu.getMenu().size();i++)
			titles.add(menu.getMenu().getItem(i).getTitle().toString());
		return titles;
	}

	private static void menuAction(ListView list, String text, String title){
		// The menu is reopened each time and the matching item is passed straight to the popup's
		// click listener. No view click is involved. A title that matches nothing does nothing,
		// with no error.
		openMenu(list, text);
		PopupMenu menu=ShadowPopupMenu.getLatestPopupMenu();
		for(int i=0;i<menu.getMenu().size();i++)
			if(title.equals(menu.getMenu().getItem(i).getTitle().toString()))
				shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
	}

	/** The first view of the given class under v, or null. */
	static <T extends View> T find(View v, Class<T> cls){
		// Depth-first and in child order, with v itself checked first, so find(list,
		// ListView.class) returns list.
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

	/** The screen with the popup windows open over it drawn at their places. */
	@SuppressWarnings("unchecked")
	private static void screenshotWithPopups(Activity a, String name) throws Exception{
		// Lays out the window, then draws the decor view into a 720x1280 bitmap before the popups
		// are drawn over it.
		layout(a);
		Bitmap b=Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(b);
		View decor=a.getWindow().getDecorView();
		decor.draw(c);
		// WindowManagerGlobal keeps every added window in the private parallel lists mViews and
		// mParams, which are read by reflection. Index i of each belongs to the same window.
		Object g=Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		java.lang.reflect.Field vf=g.getClass().getDeclaredField("mViews"), pf=g.getClass().getDeclaredField("mParams");
		vf.setAccessible(true);
		pf.setAccessible(true);
		List<View> views=(List<View>)vf.get(g);
		List<WindowManager.LayoutParams> params=(List<WindowManager.LayoutParams>)pf.get(g);
		for(int i=0;i<views.size();i++){
			View v=views.get(i);
			WindowManager.LayoutParams lp=params.get(i);
			// Only sub-windows are drawn, which is the type range popups use; the activity's own
			// decor is already on the canvas.
			if(v==decor || lp.type<WindowManager.LayoutParams.FIRST_SUB_WINDOW || lp.type>WindowManager.LayoutParams.LAST_SUB_WINDOW)
				continue;
			// Width is the window's own when positive, otherwise the full 720, since MATCH_PARENT
			// and WRAP_CONTENT are negative constants. Height is at most the screen's 1280.
			v.measure(View.MeasureSpec.makeMeasureSpec(lp.width>0 ? lp.width : 720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			// A layout direction of 0 is left-to-right, so START gravity resolves to LEFT.
			boolean right=(Gravity.getAbsoluteGravity(lp.gravity, 0)&Gravity.HORIZONTAL_GRAVITY_MASK)==Gravity.RIGHT;
			c.save();
			// With right gravity, x counts from the right edge: a 300-wide popup at x=16 is drawn
			// from 720-16-300=404.
			c.translate(right ? 720-lp.x-v.getMeasuredWidth() : lp.x, lp.y);
			v.draw(c);
			c.restore();
		}
		// Output goes to target/screens/<name>.png, and the folder is created if absent.
		new File("target/screens").mkdirs();
		FileOutputStream os=new FileOutputStream(new File("target/screens", name+".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
	}

	@Test
	public void postMenuCopyLinkReportHide() throws Exception{
		final NewsView v=openHome(NewsFeedTest.feed("p2", NewsFeedTest.PAGE), 10);
		// Post 1 of the shared page is another user's post, so it offers hiding and reporting.
		assertEquals("[Hide from news, Copy link, Delete, Report]", openMenu(v.list, "Post number 1").toString());
		screenshotWithPopups(controller.get(), "news_post_menu");
		menuAction(v.list, "Post number 1", "Copy link");
		ClipboardManager cm=(ClipboardManager)controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
		// The link is built as wall<owner>_<post>, here owner 2 and post 1.
		assertEquals("http://vk.com/wall2_1", cm.getText().toString());
		menuAction(v.list, "Post number 1", "Report");
		Intent i=shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ReportContentActivity.class.getName(), i.getComponent().getClassName());
		// The report screen gets the post's own ids and the content type "post".
		assertEquals(1, i.getIntExtra("itemID", 0));
		assertEquals(2, i.getIntExtra("ownerID", 0));
		assertEquals("post", i.getStringExtra("type"));
		// Queued before the menu action because hiding sends newsfeed.addBan straight away.
		stub.answer("newsfeed.addBan", "{\"response\":1}");
		menuAction(v.list, "Post number 1", "Hide from news");
		// Anna's posts go, the group's post 3 is the first one left
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return v.news.get(0).postID==3;
			}
		});
		// The ban is by author id, not by post, which is why all of that author's posts leave the
		// feed.
		assertEquals("2", stub.lastRequest("newsfeed.addBan").params.get("uids"));
		// A layout is needed so rows for the updated list exist before rowWithText looks for one.
		layout(controller.get());
		assertNotNull(rowWithText(v.list, "Cat lovers"));
	}

	@Test
	public void communityWallMenuHasNoHide() throws Exception{
		// The wall's owner -5 is a group, and the post on it comes from member 2; both answers are
		// queued before the profile screen fetches them.
		stub.answer("groups.getById", "{\"response\":[{\"id\":5,\"name\":\"Cat lovers\",\"photo_50\":\"{base}/files/photo1.png\"}]}");
		stub.answer("wall.get", "{\"response\":{\"count\":1,\"items\":[{\"id\":6,\"owner_id\":-5,\"from_id\":2,\"date\":"+NOW+",\"text\":\"Member's post\"}],"
				+"\"profiles\":[{\"id\":2,\"first_name\":\"Anna\",\"last_name\":\"Lee\"}]}}");
		openHome(NewsFeedTest.feed("p2", NewsFeedTest.PAGE), 10);
		android.os.Bundle args=new android.os.Bundle();
		args.putInt("id", -5);
		Navigate.to("ProfileFragment", args, controller.get());
		// Navigate.to starts a FragmentWrapperActivity rather than switching in place, so the test
		// builds that activity from the recorded intent.
		Activity wall=Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		final ProfileView pv=find(wall.getWindow().getDecorView(), ProfileView.class);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return pv.getCount()==1;
			}
		});
		layout(wall);
		assertEquals("[Copy link, Report]", openMenu(pv.list, "Member's post").toString());
	}

	/**
	 * A repost by user 1 of post 7 on wall 2, with its own comment text. The can_edit and
	 * can_delete flags put Edit and Delete in its menu.
	 */
	static final String MY_REPOST="{\"type\":\"post\",\"source_id\":1,\"post_id\":30,\"from_id\":1,\"date\":"+(NOW-60)+",\"text\":\"My comment\""
			+",\"copy_history\":[{\"owner_id\":2,\"id\":7,\"from_id\":2,\"date\":"+(NOW-5000)+",\"text\":\"Original text\"}],\"can_edit\":1,\"can_delete\":1"+COUNTS+"}";
	static final String MY_POST="{\"type\":\"post\",\"source_id\":1,\"post_id\":31,\"from_id\":1,\"date\":"+(NOW-120)+",\"text\":\"My own post\",\"can_edit\":1,\"can_delete\":1"+COUNTS+"}";

	@Test
	public void showOriginalOpensItInTheApp() throws Exception{
		NewsView v=openHome(page(MY_REPOST), 10);
		// For a repost, "Show original post" comes first in the menu.
		assertEquals("[Show original post, Copy link, Delete, Edit]", openMenu(v.list, "My comment").toString());
		menuAction(v.list, "My comment", "Show original post");
		Intent view=shadowOf(controller.get()).getNextStartedActivity();
		// The original opens through a custom-scheme link that resolves to LinkRedirActivity. That
		// activity turns it into a PostViewFragment start carrying a NewsEntry for post 7 of owner
		// 2.
		assertEquals("vkontakte://vk.com/wall2_7", view.getDataString());
		assertEquals(LinkRedirActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		Activity redir=Robolectric.buildActivity(LinkRedirActivity.class, view).setup().get();
		Intent post=shadowOf(redir).getNextStartedActivity();
		assertEquals("PostViewFragment", post.getStringExtra("class"));
		NewsEntry e=post.getBundleExtra("args").getParcelable("entry");
		assertEquals(7, e.postID);
		assertEquals(2, e.ownerID);
		// the post is fetched first, then its latest comments
		stub.answer("wall.getById", "{\"response\":{\"items\":[{\"owner_id\":2,\"id\":7,\"from_id\":2,\"date\":"+(NOW-5000)+",\"text\":\"Original text\",\"comments\":{\"count\":25}}]}}");
		// The answer holds comments 6..25, twenty items.
		stub.answer("wall.getComments", comments(6, 25));
		final ListView list=(ListView)Robolectric.buildActivity(FragmentWrapperActivity.class, post).setup().get().findViewById(R.id.post_view_list);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				// The adapter count includes the list's header views, so they are added to the
				// twenty comments.
				return list.getAdapter().getCount()==list.getHeaderViewsCount()+20;
			}
		});
		// Offset 5 is 25 comments minus the 20 loaded, so only the newest twenty are fetched.
		assertEquals("5", stub.lastRequest("wall.getComments").params.get("offset"));
	}

	@Test
	public void editRepostCommentAndPost() throws Exception{
		// page() emits MY_REPOST then MY_POST, so MY_POST is entry 1 of v.news.
		final NewsView v=openHome(page(MY_REPOST, MY_POST), 10);
		stub.answer("wall.edit", "{\"response\":1}");
		// a repost: its comment in a dialog
		menuAction(v.list, "My comment", "Edit");
		AlertDialog dlg=ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's content view is an EditText prefilled with the repost's own comment, not
		// the original's text.
		EditText edit=(EditText)shadowOf(dlg).getView();
		assertEquals("My comment", edit.getText().toString());
		edit.setText("Better comment");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Each poll lays out again because the row changes only after the edit answer arrives on
		// the main thread.
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				layout(controller.get());
				return rowWithText(v.list, "Better comment")!=null;
			}
		});
		// The edit targets the repost's own post 30, not the original post 7.
		assertEquals("30", stub.lastRequest("wall.edit").params.get("post_id"));
		// a post of its own: the new-post screen in edit mode
		menuAction(v.list, "My own post", "Edit");
		Intent i=shadowOf(controller.get()).getNextStartedActivity();
		// Built from the intent the menu started; send issues wall.edit and finishes the activity.
		final NewPostActivity np=Robolectric.buildActivity(NewPostActivity.class, i).setup().get();
		EditText text=(EditText)np.findViewById(R.id.new_post_text);
		assertEquals("My own post", text.getText().toString());
		text.setText("Edited post");
		np.findViewById(R.id.new_post_send).performClick();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				layout(controller.get());
				// Both conditions are needed: finishing alone does not show that the feed row took
				// the new text.
				return np.isFinishing() && rowWithText(v.list, "Edited post")!=null;
			}
		});
		assertEquals("31", stub.lastRequest("wall.edit").params.get("post_id"));
		assertEquals("Edited post", v.news.get(1).text);
	}

	@Test
	public void repostFromFooter() throws Exception{
		NewsView v=openHome(NewsFeedTest.feed("p2", NewsFeedTest.PAGE), 10);
		View footer=null;
		// The first visible child holding a repost button is taken as a footer row.
		for(int i=0;i<v.list.getChildCount() && footer==null;i++)
			if(v.list.getChildAt(i).findViewById(R.id.post_reposts)!=null)
				footer=v.list.getChildAt(i);
		footer.findViewById(R.id.post_reposts).performClick();
		Intent i=shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(RepostActivity.class.getName(), i.getComponent().getClassName());
		stub.answer("wall.repost", "{\"response\":{\"success\":1,\"post_id\":50}}");
		// The stub answer is queued first because send issues wall.repost at once.
		final Activity r=Robolectric.buildActivity(RepostActivity.class, i).setup().get();
		((EditText)r.findViewById(R.id.repost_comment)).setText("Look at this");
		r.findViewById(R.id.repost_send).performClick();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return r.isFinishing();
			}
		});
		// The repost object is written as type plus owner_post, here wall2_1.
		assertEquals("wall2_1", stub.lastRequest("wall.repost").params.get("object"));
		assertEquals("Look at this", stub.lastRequest("wall.repost").params.get("message"));
		// back in the feed the row counts the repost and shows the selected icon
		final ListView list=v.list;
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				layout(controller.get());
				View btn=list.findViewById(R.id.post_reposts);
				// The button's text is the repost count, and its selected state marks that the
				// user has reposted.
				return "2".equals(((TextView)btn).getText().toString()) && btn.isSelected();
			}
		});
		screenshot(controller.get(), "news_reposted_row");
	}

	@Test
	public void videoRepostLeavesTheFeed() throws Exception{
		NewsView v=openHome(NewsFeedTest.feed("p2", NewsFeedTest.PAGE), 10);
		// video 2_1 on its post screen, wrapped as a post as the video lists open it
		NewsEntry e=new NewsEntry();
		e.attachments.add(new VideoAttachment("Clip", null, 2, 1, 65));
		e.ownerID=e.userID=2;
		e.postID=1;
		e.type=2;
		// The entry goes in a Bundle as a Parcelable under "entry", the form PostViewFragment
		// reads.
		Bundle args=new Bundle();
		args.putParcelable("entry", e);
		Activity pv=Robolectric.buildActivity(FragmentWrapperActivity.class, new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class)
				.putExtra("class", "PostViewFragment").putExtra("args", args)).setup().get();
		pv.findViewById(R.id.post_reposts).performClick();
		stub.answer("wall.repost", "{\"response\":{\"success\":1,\"post_id\":51}}");
		final Activity r=Robolectric.buildActivity(RepostActivity.class, shadowOf(pv).getNextStartedActivity()).setup().get();
		r.findViewById(R.id.repost_send).performClick();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return r.isFinishing();
			}
		});
		// The object is the video, not wall2_1, even though the entry carries post id 1 of owner
		// 2.
		assertEquals("video2_1", stub.lastRequest("wall.repost").params.get("object"));
		// the feed's post 2_1 keeps its counts
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		layout(controller.get());
		assertEquals("3", ((TextView)v.list.findViewById(R.id.post_likes)).getText().toString());
		assertFalse(v.list.findViewById(R.id.post_reposts).isSelected());
	}

	@Test
	public void openBoardTopicFromRow() throws Exception{
		// A topic item: source -5 is the group, post_id 40 is the topic id, and it has 47
		// comments.
		String topic="{\"type\":\"topic\",\"source_id\":-5,\"post_id\":40,\"date\":"+(NOW-30)+",\"title\":\"Club rules\",\"comments\":{\"count\":47}}";
		NewsView v=openHome(page(topic), 10);
		View row=rowWithText(v.list, "Club rules");
		v.list.performItemClick(row, v.list.getPositionForView(row), 0);
		Intent i=shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("BoardTopicViewFragment", i.getStringExtra("class"));
		StringBuilder items=new StringBuilder();
		// Replies 41..47 make seven items, the number the list waits for after its headers.
		for(int n=41;n<=47;n++)
			items.append(n>41 ? "," : "").append("{\"id\":"+n+",\"from_id\":2,\"date\":"+NOW+",\"text\":\"Reply "+n+"\"}");
		stub.answer("board.getComments", "{\"response\":{\"count\":47,\"items\":["+items+"],\"profiles\":[{\"id\":2,\"first_name\":\"Anna\",\"last_name\":\"Lee\"}]}}");
		final Activity t=Robolectric.buildActivity(FragmentWrapperActivity.class, i).setup().get();
		final ListView list=(ListView)t.findViewById(R.id.post_view_list);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return list.getAdapter().getCount()==list.getHeaderViewsCount()+7;
			}
		});
		ApiStub.Request r=stub.lastRequest("board.getComments");
		// The group id is the positive form of the topic's source -5.
		assertEquals("5", r.params.get("group_id"));
		assertEquals("40", r.params.get("topic_id"));
		assertEquals("40", r.params.get("offset"));
		layout(t);
		assertNotNull(rowWithText(list, "Reply 41"));
		assertNotNull(rowWithText(list, "Club rules"));
		screenshot(t, "news_board_topic");
	}

	@Test
	public void openPhotoVideoAndAudioFromRow() throws Exception{
		// a repost with its own photo, video and audio, of a post with a photo
		String post="{\"type\":\"post\",\"source_id\":2,\"post_id\":8,\"from_id\":2,\"date\":"+(NOW-30)+",\"text\":\"My trip\","
				+"\"copy_history\":[{\"owner_id\":2,\"id\":3,\"from_id\":2,\"date\":"+(NOW-900)+",\"text\":\"Holiday\",\"attachments\":["
				+"{\"type\":\"photo\",\"photo\":{\"id\":12,\"owner_id\":2,\"sizes\":[{\"type\":\"x\",\"url\":\"{base}/files/photo1.png\",\"width\":604,\"height\":460}]}}]}],\"attachments\":["
				+"{\"type\":\"photo\",\"photo\":{\"id\":11,\"owner_id\":2,\"sizes\":[{\"type\":\"m\",\"url\":\"{base}/files/photo1.png\",\"width\":130,\"height\":100},{\"type\":\"x\",\"url\":\"{base}/files/photo1.png\",\"width\":604,\"height\":460}]}},"
				+"{\"type\":\"video\",\"video\":{\"id\":21,\"owner_id\":2,\"title\":\"Clip\",\"duration\":65,\"photo_320\":\"{base}/files/photo1.png\"}},"
				+"{\"type\":\"audio\",\"audio\":{\"id\":31,\"owner_id\":2,\"artist\":\"Band\",\"title\":\"Song\",\"duration\":200,\"url\":\"{base}/files/song.mp3\"}}]"+COUNTS+"}";
		NewsView v=openHome(page(post), 10);
		layout(controller.get());
		screenshot(controller.get(), "news_media_row");
		VideoAttachView video=find(v.list, VideoAttachView.class);
		ViewGroup thumbs=(ViewGroup)video.getParent();
		// The photo and the video share a parent, and the photo is whichever of the first two
		// children is not the video.
		View photo=thumbs.getChildAt(0)==video ? thumbs.getChildAt(1) : thumbs.getChildAt(0);
		photo.performClick();
		Intent i=shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), i.getComponent().getClassName());
		// The viewer opens with the repost's own photo 11 first, not the original's 12.
		assertEquals(11, ((Photo)i.getBundleExtra("args").getParcelableArrayList("list").get(0)).id);
		video.performClick();
		i=shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(NewVideoPlayerActivity.class.getName(), i.getComponent().getClassName());
		find(v.list, AudioAttachView.class).performClick();
		// Audio starts a service rather than an activity, so it is read from the application's
		// shadow. The track is picked by its position in the list extra.
		i=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AudioPlayerService.class.getName(), i.getComponent().getClassName());
		assertEquals("Song", ((AudioFile)i.getParcelableArrayExtra("list")[i.getIntExtra("position", -1)]).title);
		// the post screen shows the repost's own photo and video at the feed's sizes, and the post's photo
		int[] sizes={photo.getWidth(), photo.getHeight(), video.getWidth(), video.getHeight()};
		View row=rowWithText(v.list, "Holiday");
		v.list.performItemClick(row, v.list.getPositionForView(row), 0);
		stub.answer("wall.getComments", comments(1, 2));
		// the screen gets the post as Android hands it over: through a parcel
		Parcel parcel=Parcel.obtain();
		// Writing the whole Intent and reading it back runs the NewsEntry's Parcelable code, so a
		// field it drops would show up below.
		shadowOf(controller.get()).getNextStartedActivity().writeToParcel(parcel, 0);
		// Rewinds to the start so createFromParcel reads what was just written.
		parcel.setDataPosition(0);
		Activity pv=Robolectric.buildActivity(FragmentWrapperActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
		layout(pv);
		video=find(pv.findViewById(R.id.post_view_list), VideoAttachView.class);
		photo=((ViewGroup)video.getParent()).getChildAt(0);
		// Guards against both sides being zero, which would also compare equal before any layout.
		assertTrue(sizes[2]>0);
		assertArrayEquals(sizes, new int[]{photo.getWidth(), photo.getHeight(), video.getWidth(), video.getHeight()});
		final View origPhoto=((ViewGroup)pv.findViewById(R.id.post_attach_container)).getChildAt(0);
		assertTrue(origPhoto.getHeight()>0);
		// and draws them, with the original author's photo, as the feed row does
		final View[] images={photo, video.findViewById(R.id.video_preview), pv.findViewById(R.id.post_retweet_photo), origPhoto};
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				for(View img:images){
					Drawable d=((ImageView)img).getDrawable();
					// An image counts as drawn only when it holds a bitmap not made from the
					// user_placeholder resource. The poll waits until all four are loaded.
					if(!(d instanceof BitmapDrawable) || shadowOf(d).getCreatedFromResId()==R.drawable.user_placeholder)
						return false;
				}
				return true;
			}
		});
		screenshot(pv, "news_post_view_media");
	}

	@Test
	public void postWithMoreCommentsLoadsEarlierOnes() throws Exception{
		// Post 9 has 25 comments, so the screen first loads the latest twenty and offers the five
		// before them.
		String post="{\"type\":\"post\",\"source_id\":2,\"post_id\":9,\"from_id\":2,\"date\":"+(NOW-30)+",\"text\":\"Busy post\",\"comments\":{\"count\":25,\"can_post\":1}}";
		NewsView v=openHome(page(post), 10);
		View row=rowWithText(v.list, "Busy post");
		v.list.performItemClick(row, v.list.getPositionForView(row), 0);
		Intent i=shadowOf(controller.get()).getNextStartedActivity();
		stub.answer("wall.getComments", comments(6, 25));
		final Activity pv=Robolectric.buildActivity(FragmentWrapperActivity.class, i).setup().get();
		final ListView list=(ListView)pv.findViewById(R.id.post_view_list);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return list.getAdapter().getCount()==list.getHeaderViewsCount()+20;
			}
		});
		assertEquals("5", stub.lastRequest("wall.getComments").params.get("offset"));
		LoadMoreCommentsView more=find(pv.getWindow().getDecorView(), LoadMoreCommentsView.class);
		assertEquals(View.VISIBLE, more.getVisibility());
		// The count in the text is 25 minus the 20 loaded.
		assertEquals("Show 5 earlier comments", ((TextView)more.findViewById(R.id.loadmore_text)).getText().toString());
		stub.answer("wall.getComments", comments(1, 5));
		more.performClick();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return list.getAdapter().getCount()==list.getHeaderViewsCount()+25;
			}
		});
		// The earlier comments are comments 1..5, at offset 0 with count 5.
		assertEquals("0", stub.lastRequest("wall.getComments").params.get("offset"));
		assertEquals("5", stub.lastRequest("wall.getComments").params.get("count"));
		// The button hides because no earlier comments remain after all 25 are loaded.
		assertEquals(View.GONE, more.getVisibility());
		// Scrolls to the top and lays out so a view for the first comment's row is created.
		list.setSelection(0);
		layout(pv);
		assertNotNull(rowWithText(list, "Comment 1"));
	}

	private static String comments(int from, int to){
		// The "count" is always 25 whatever the range, and items run from "from" to "to"
		// inclusive, all by user 2. comments(6, 25) gives twenty items.
		StringBuilder sb=new StringBuilder("{\"response\":{\"count\":25,\"items\":[");
		for(int n=from;n<=to;n++)
			sb.append(n>from ? "," : "").append("{\"id\":"+n+",\"from_id\":2,\"date\":"+NOW+",\"text\":\"Comment "+n+"\"}");
		return sb.append("],\"profiles\":[{\"id\":2,\"first_name\":\"Anna\",\"last_name\":\"Lee\"}]}}").toString();
	}
}
