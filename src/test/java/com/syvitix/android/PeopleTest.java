/*
 * Robolectric tests of the friends and groups lists, the own profile with its wall, friend
 * requests, quick search, logging out, load errors and the friend picker, run against a local
 * ApiStub. The file also holds the static helpers that PeopleMessagesTest and PeoplePhotoTest
 * import. A test usually builds the logged-in home screen, taps a side-menu item with openFromMenu
 * and waits with waitFor for stubbed replies to reach the list. It then calls screen to lay out,
 * draw and save the window and collect its visible texts, and asserts on that text and on the
 * parameters of the requests the stub recorded. setUp logs out first, because the friend and group
 * stores are process-wide, then logs in as user 1 and answers friends.get and groups.get with
 * fixed lists.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.fragments.FriendRequestsFragment;
import com.syvitix.android.ui.MenuOverlayView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** Friends, groups, profiles, friend requests, quick search and the friend picker (the blacklist: PeoplePhotoTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w720dp-h1280dp")
public class PeopleTest{
	static ApiStub stub;

	/**
	 * Seven friends with ids 11 to 17; the first five, in this order, are what the friends test
	 * expects under Important friends.
	 */
	static final String FRIENDS="{\"response\":{\"count\":7,\"items\":["
			+user(11, "Zoe", "Zimmer", 1, 1)+","+user(12, "Bob", "Brown", 0, 2)+","+user(13, "Anna", "Adams", 2, 1)+","
			+user(14, "Carl", "Cole", 0, 2)+","+user(15, "Dana", "Dorn", 0, 1)+","+user(16, "Boris", "Berg", 1, 2)+","+user(17, "Ada", "Alby", 0, 1)+"]}}";

	/**
	 * online 1 gives online 1, online 2 also adds online_mobile 1, and 0 gives neither; user(13,
	 * ..., 2, 1) is therefore online from a phone. Every photo field uses the same
	 * {base}/files/photo1.png URL.
	 */
	static String user(int id, String first, String last, int online, int sex){
		return "{\"id\":"+id+",\"first_name\":\""+first+"\",\"last_name\":\""+last+"\",\"online\":"+(online>0 ? 1 : 0)+(online>1 ? ",\"online_mobile\":1" : "")
				+",\"sex\":"+sex+",\"photo_rec\":\"{base}/files/photo1.png\",\"photo_medium_rec\":\"{base}/files/photo1.png\",\"photo_50\":\"{base}/files/photo1.png\",\"photo_100\":\"{base}/files/photo1.png\",\"photo_200\":\"{base}/files/photo1.png\"}";
	}

	@BeforeClass
	public static void startStub(){
		stub=new ApiStub(new File("stubs/data")).start();
	}

	@AfterClass
	public static void stopStub(){
		stub.stop();
	}

	@Before
	public void setUp() throws Exception{
		// Points the app at this class's stub before any screen is built.
		CoreTestSupport.pointAt(stub);
		// The friends and groups stores outlive a test: each test starts from a fresh session
		LongPollService.logOut(false);
		Auth.setData("token", "secret", 1, false);
		// Native graphics (and its buffer classes) set up on this thread first: the image loader
		// threads decode avatars
		android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		// Cleared so a test's lastRequest checks see only the requests it caused.
		stub.clearRequests();
		// Every test answers the friend list the same way: the store is shared by the whole process
		stub.answer("friends.get", FRIENDS);
		// Group 31 is an admin group, 32 has is_closed 2 and 33 is a page; the groups test expects
		// them shown as Open group, Private group and Public page.
		stub.answer("groups.get", "{\"response\":{\"count\":3,\"items\":[{\"id\":31,\"name\":\"Hikers\",\"type\":\"group\",\"is_closed\":0,\"is_admin\":1,\"photo_50\":\"{base}/files/photo1.png\"},"
				+"{\"id\":32,\"name\":\"Secret club\",\"type\":\"group\",\"is_closed\":2,\"photo_50\":\"{base}/files/photo1.png\"},"
				+"{\"id\":33,\"name\":\"News page\",\"type\":\"page\",\"is_closed\":0,\"photo_50\":\"{base}/files/photo1.png\"}]}}");
	}

	// ---- helpers shared with PeopleMessagesTest ----

	/** The launcher, logged in: the home screen with its side menu. */
	static MainActivity home(){
		// setup() runs the activity through create, start and resume, so the side menu exists when
		// openFromMenu reads it.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps the side menu item with this id and builds the screen it starts. */
	static FragmentWrapperActivity openFromMenu(Activity home, int id){
		// The side menu is the first child of the decor view, and its ListView is reached through
		// getListView().list.
		ListView menu=((MenuOverlayView)((ViewGroup)home.getWindow().getDecorView()).getChildAt(0)).getListView().list;
		// the header with the user's name is "my page" (0)
		if(id==0)
			menu.performItemClick(null, 0, 0);
		// Skipped for id 0; otherwise rows after the headers are matched by item id, not by
		// position, and only the first match is clicked.
		for(int i=menu.getHeaderViewsCount();id!=0 && i<menu.getCount();i++){
			if(menu.getItemIdAtPosition(i)==id){
				menu.performItemClick(null, i, id);
				break;
			}
		}
		// Fails the test if no screen was started; otherwise it builds and resumes the started
		// FragmentWrapperActivity.
		Intent started=shadowOf(home).getNextStartedActivity();
		assertNotNull(started);
		return Robolectric.buildActivity(FragmentWrapperActivity.class, started).setup().get();
	}

	static void waitFor(Callable<Boolean> cond) throws Exception{
		// Delegates to CoreTestSupport so all three test classes wait the same way.
		CoreTestSupport.waitFor(cond);
	}

	/** Lays the window out at 720x1280, draws it to target/screens/NAME.png and returns its texts. */
	static String screen(Activity a, String name) throws Exception{
		View root=a.getWindow().getDecorView();
		// Three rounds of measure, layout and main-looper idle let work posted during one layout,
		// such as rows filled by an adapter, be measured and laid out in the next round.
		for(int i=0;i<3;i++){
			root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 720, 1280);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bitmap b=Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		new File("target/screens").mkdirs();
		FileOutputStream fos=new FileOutputStream("target/screens/"+name+".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		StringBuilder sb=new StringBuilder();
		// For a FragmentWrapperActivity only the view of the fragment tagged news is read, so the
		// side menu's text is left out; other activities give the whole window's text.
		texts(a instanceof FragmentWrapperActivity ? ((FragmentWrapperActivity)a).getSupportFragmentManager().findFragmentByTag("news").getView() : root, sb);
		return sb.toString();
	}

	static void texts(View v, StringBuilder sb){
		// An invisible or gone view is skipped with its whole subtree, so hidden rows never reach
		// the text checks.
		if(v.getVisibility()!=View.VISIBLE)
			return;
		// Each TextView's text, buttons and edit boxes included, is followed by a newline, which
		// the startsWith and contains checks on joined lines depend on.
		if(v instanceof TextView)
			sb.append(((TextView)v).getText()).append('\n');
		if(v instanceof ViewGroup)
			for(int i=0;i<((ViewGroup)v).getChildCount();i++)
				texts(((ViewGroup)v).getChildAt(i), sb);
	}

	/** The list of the screen's fragment (the side menu has a list of its own). */
	static ListView content(FragmentWrapperActivity a){
		return find(a.getSupportFragmentManager().findFragmentByTag("news").getView(), ListView.class);
	}

	static <T extends View> T find(View v, Class<T> cls){
		// Searches depth-first in child order, checking the view itself first; the first match
		// wins, and null comes back when there is none.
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

	// ---- jobs ----

	@Test
	public void ownFriendsFromMenu() throws Exception{
		final FragmentWrapperActivity a=openFromMenu(home(), 4);
		final ListView list=content(a);
		// 7+5+1 counts the seven friends, the five important friends listed again, and one more
		// row.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return list.getAdapter().getCount()>=7+5+1; }});
		String shown=screen(a, "friends");
		// five important friends in hints order, then letter sections by first name
		assertTrue(shown, shown.startsWith("Important friends\nZoe Zimmer\nBob Brown\nAnna Adams\nCarl Cole\nDana Dorn\nA\nAda Alby\nAnna Adams\nB\nBob Brown\nBoris Berg\nC\n"));
		// Zoe is online on the web, Anna from a phone, Bob not
		ListView l=list;
		// The first important friend's child index: past the header views and the section row,
		// minus the first visible position. With one header and the list at its top, top is 2.
		int top=l.getHeaderViewsCount()+1-l.getFirstVisiblePosition();
		// Child top is user 11, online 1, so its indicator shows; top+1 is user 12, offline, so
		// its indicator is gone.
		assertEquals(View.VISIBLE, l.getChildAt(top).findViewById(R.id.flist_item_online).getVisibility());
		assertEquals(View.GONE, l.getChildAt(top+1).findViewById(R.id.flist_item_online).getVisibility());
		// search: local matches at once, then the server's people once the list end is in view
		stub.answer("users.search", "{\"response\":{\"count\":2,\"items\":["+user(90, "Bobby", "Stranger", 0, 2)+","+user(91, "Bo", "Far", 0, 1)+"]}}");
		// setQuery with submit false filters as typed, without submitting.
		find(a.getWindow().getDecorView(), com.actionbarsherlock.widget.SearchView.class).setQuery("bo", false);
		// screen runs inside the poll because its layout passes and looper idling let the search
		// results reach the rows.
		waitFor(new Callable<Boolean>(){ public Boolean call() throws Exception{ return screen(a, "friends_search").contains("Bo Far"); }});
		assertEquals("bo", stub.lastRequest("users.search").params.get("q"));
		shown=screen(a, "friends_search");
		// The local matches are users 12 and 16, whose names match bo; the server's two users
		// follow under Global search.
		assertTrue(shown, shown.contains("Search results\nBob Brown\nBoris Berg\nGlobal search\nBobby Stranger\nBo Far\n"));
	}

	@Test
	public void ownGroupsFromMenu() throws Exception{
		final FragmentWrapperActivity a=openFromMenu(home(), 5);
		final ListView list=content(a);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return list.getAdapter().getCount()>=3; }});
		String shown=screen(a, "groups");
		assertTrue(shown, shown.contains("Hikers\nOpen group\nSecret club\nPrivate group\nNews page\nPublic page\n"));
		// Group 31 was answered with is_admin 1, so the groups store marks it as administered.
		assertTrue(com.syvitix.android.data.Groups.isGroupAdmin(31));
		// search: the local match, then the server's groups; clearing the query brings the list back
		stub.answer("groups.search", "{\"response\":{\"count\":2,\"items\":[{\"id\":41,\"name\":\"Hill walkers\",\"type\":\"group\",\"is_closed\":1,\"photo_50\":\"{base}/files/photo1.png\"},"
				+"{\"id\":42,\"name\":\"Hiking news\",\"type\":\"page\",\"is_closed\":0,\"photo_50\":\"{base}/files/photo1.png\"}]}}");
		com.actionbarsherlock.widget.SearchView search=find(a.getWindow().getDecorView(), com.actionbarsherlock.widget.SearchView.class);
		search.setQuery("hi", false);
		waitFor(new Callable<Boolean>(){ public Boolean call() throws Exception{ return screen(a, "groups_search").contains("Hiking news"); }});
		assertEquals("hi", stub.lastRequest("groups.search").params.get("q"));
		shown=screen(a, "groups_search");
		// Hill walkers has is_closed 1 and shows as Closed group, beside 0 for Open group and 2
		// for Private group in setUp's reply.
		assertTrue(shown, shown.contains("Search results\nHikers\nOpen group\nGlobal search\nHill walkers\nClosed group\nHiking news\nPublic page\n"));
		// Emptying the query must bring back the full list in its first order.
		search.setQuery("", false);
		shown=screen(a, "groups_cleared");
		assertTrue(shown, shown.startsWith("Hikers\nOpen group\nSecret club\nPrivate group\nNews page\nPublic page\n"));
	}

	@Test
	public void ownProfileFromMenuWithWall() throws Exception{
		// The replace inserts a status field before sex, which gives the header's second line, Out
		// hiking.
		stub.answer("users.get", "{\"response\":["+user(1, "Alex", "Example", 1, 2).replace("\"sex\"", "\"status\":\"Out hiking\",\"sex\"")+"]}");
		stub.answer("wall.get", "{\"response\":{\"count\":2,\"items\":[{\"id\":5,\"owner_id\":1,\"from_id\":11,\"date\":1700000000,\"text\":\"Hello from Zoe\",\"likes\":{\"count\":3},\"comments\":{\"count\":1}},"
				+"{\"id\":4,\"owner_id\":1,\"from_id\":1,\"date\":1690000000,\"text\":\"My first post\"}],"
				+"\"profiles\":["+user(11, "Zoe", "Zimmer", 1, 1)+","+user(1, "Alex", "Example", 1, 2)+"]}}");
		final FragmentWrapperActivity a=openFromMenu(home(), 0);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return stub.lastRequest("wall.get")!=null && ((TextView)a.findViewById(R.id.profile_name)).getText().length()>0; }});
		assertEquals("1", stub.lastRequest("wall.get").params.get("owner_id"));
		final ProfileView pv=find(a.getWindow().getDecorView(), ProfileView.class);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return pv.getCount()>=2; }});
		String shown=screen(a, "profile");
		// The wait accepts two or more entries; this assert, after the screenshot, pins the count
		// at exactly the two wall posts.
		assertEquals(2, pv.getCount());
		assertTrue(shown, shown.contains("Alex Example\nOut hiking\n"));
		assertTrue(shown, shown.contains("Hello from Zoe"));
		// the own avatar offers to change, open or delete it
		a.findViewById(R.id.profile_photo).performClick();
		Intent picker=shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
		// The own avatar's picker gets two custom options, the open and delete entries used in
		// PeoplePhotoTest.
		assertEquals(2, picker.getStringArrayListExtra("custom").size());
	}

	@Test
	public void friendRequestAcceptFromFriendsMenu() throws Exception{
		// One request from user 21 with a message and two mutual friends, and one suggestion of
		// user 22 made by user 11; both rows are checked below.
		stub.answer("execute.getFullFriendRequestsNew", "{\"response\":{\"f\":[{\"user_id\":21,\"message\":\"Hi, we met at the lake\",\"mutual\":{\"count\":2,\"users\":[11,13]}}],"
				+"\"p\":["+user(21, "Nina", "North", 0, 1)+","+user(22, "Otto", "Ost", 0, 2)+"],\"s\":[{\"user_id\":22,\"from\":11}],\"s_from\":[{\"id\":11,\"first_name\":\"Zoe\",\"last_name\":\"Zimmer\"}],\"sc\":1,\"mc\":1}}");
		stub.answer("friends.add", "{\"response\":2}");
		FragmentWrapperActivity friends=openFromMenu(home(), 4);
		// the friends screen's menu opens the requests
		shadowOf(friends).clickMenuItem(R.id.friend_requests);
		Intent started=shadowOf(friends).getNextStartedActivity();
		assertEquals("FriendRequestsFragment", started.getStringExtra("class"));
		final FragmentWrapperActivity a=Robolectric.buildActivity(FragmentWrapperActivity.class, started).setup().get();
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("news") instanceof FriendRequestsFragment);
		final ListView list=content(a);
		// Two rows: the request and the suggestion.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return list.getCount()==2; }});
		String shown=screen(a, "friend_requests");
		assertTrue(shown, shown.contains("Nina North\nHi, we met at the lake\n2 mutual friends\n"));
		assertTrue(shown, shown.contains("Otto Ost\nSuggested by Zoe Zimmer\n"));
		list.getChildAt(0).findViewById(R.id.friend_req_accept).performClick();
		// Accepting the first row sends friends.add for user 21 and removes that row, leaving one.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return list.getCount()==1; }});
		assertEquals("21", stub.lastRequest("friends.add").params.get("user_id"));
	}

	@Test
	public void quickSearchFromMenu() throws Exception{
		MainActivity home=home();
		// the logged-in start fills the friends and groups stores, with neither screen opened
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return com.syvitix.android.data.Friends.search("zo").size()==1 && com.syvitix.android.data.Groups.search("hik").size()==1; }});
		stub.answer("search.getHints", "{\"response\":[{\"type\":\"profile\",\"profile\":"+user(95, "Hiker", "Far", 0, 2)+",\"description\":\"Oslo\"}]}");
		ListView menu=((MenuOverlayView)((ViewGroup)home.getWindow().getDecorView()).getChildAt(0)).getListView().list;
		// Clicks the menu row with item id -1, the one that starts QuickSearchActivity; the loop
		// does not stop at a match.
		for(int i=menu.getHeaderViewsCount();i<menu.getCount();i++)
			if(menu.getItemIdAtPosition(i)==-1)
				menu.performItemClick(null, i, -1);
		Intent started=shadowOf(home).getNextStartedActivity();
		final QuickSearchActivity qs=Robolectric.buildActivity(QuickSearchActivity.class, started).setup().get();
		((EditText)qs.findViewById(R.id.quick_search_box)).setText("hik");
		// the server is asked after a pause in typing
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return stub.lastRequest("search.getHints")!=null; }});
		final ListView list=find(qs.getWindow().getDecorView(), ListView.class);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return list.getAdapter().getCount()>=3; }});
		String shown=screen(qs, "quick_search");
		assertTrue(shown, shown.contains("Hikers\nOpen group\n"));
		assertTrue(shown, shown.contains("Hiker Far\nOslo\n"));
		// a row opens the profile: groups under a negative id
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		// Position 0 was the local group match, so its profile opens with id -31.
		Intent profile=shadowOf(qs).getNextStartedActivity();
		assertEquals("ProfileFragment", profile.getStringExtra("class"));
		assertEquals(-31, profile.getBundleExtra("args").getInt("id"));
	}

	@Test
	public void logOutForgetsTheLastAccount() throws Exception{
		// account 1's friends, groups and first notifications page are loaded (an unread count: one load, from the server)
		stub.answer("notifications.get", FeedbackTest.notifications(3, 0));
		LongPollService.numNotifications=1;
		// Opening item 2 must fill NotificationsView.notifications with the three answered items.
		openFromMenu(home(), 2);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return com.syvitix.android.data.Friends.search("zo").size()==1 && com.syvitix.android.data.Groups.search("hik").size()==1 && NotificationsView.notifications.size()==3; }});
		// logOut must empty the static notifications list straight away.
		LongPollService.logOut(false);
		assertEquals(0, NotificationsView.notifications.size());
		Auth.setData("token2", "secret2", 2, false);
		stub.answer("friends.get", "{\"response\":{\"count\":1,\"items\":["+user(41, "Yuri", "Young", 0, 2)+"]}}");
		stub.answer("groups.get", "{\"response\":{\"count\":0,\"items\":[]}}");
		stub.answer("notifications.get", FeedbackTest.notifications(2, 0));
		// Cleared after account 2's answers, so lastRequest below sees only account 2's requests.
		stub.clearRequests();
		// account 2 sees only its own, asked for with its own token
		openFromMenu(home(), 2);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return com.syvitix.android.data.Friends.search("yu").size()==1 && stub.lastRequest("groups.get")!=null && NotificationsView.notifications.size()>0; }});
		assertEquals(2, NotificationsView.notifications.size());
		assertEquals(0, com.syvitix.android.data.Friends.search("zo").size());
		assertEquals(0, com.syvitix.android.data.Groups.search("hik").size());
		// Each of the three loads must carry account 2's token2.
		for(String m:new String[]{"friends.get", "groups.get", "notifications.get"})
			assertEquals(m, "token2", stub.lastRequest(m).params.get("access_token"));
	}

	@Test
	public void failedLoadShowsTheErrorAndEmptyReplyTheEmptyText() throws Exception{
		// Both lists fail, and only friends.get is answered again later, so the groups screen
		// still shows the error.
		stub.answer("friends.get", "{\"error\":{\"error_code\":6,\"error_msg\":\"Too many requests per second\"}}");
		stub.answer("groups.get", "{\"error\":{\"error_code\":6,\"error_msg\":\"Too many requests per second\"}}");
		final FragmentWrapperActivity a=openFromMenu(home(), 4);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return a.findViewById(R.id.error_text).isShown(); }});
		String shown=screen(a, "friends_error");
		assertTrue(shown, shown.contains("Too many requests per second"));
		// While the error shows, the empty-list text must not.
		assertFalse(shown, shown.contains(a.getString(R.string.no_friends_me)));
		// a retry answered with no friends shows the empty text
		stub.answer("friends.get", "{\"response\":{\"count\":0,\"items\":[]}}");
		a.findViewById(R.id.error_button).performClick();
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return !a.findViewById(R.id.error_text).isShown(); }});
		shown=screen(a, "friends_empty");
		// The retry's empty reply shows the own no-friends text in place of the error.
		assertTrue(shown, shown.contains(a.getString(R.string.no_friends_me)));
		final FragmentWrapperActivity g=openFromMenu(home(), 5);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return g.findViewById(R.id.error_text).isShown(); }});
		shown=screen(g, "groups_error");
		assertTrue(shown, shown.contains("Too many requests per second"));
		assertFalse(shown, shown.contains(g.getString(R.string.no_groups_me)));
	}

	@Test
	public void friendPickerReturnsUsers() throws Exception{
		// The picker intent is built directly with chat set, the same class and args that the
		// dialogs menu sends.
		Bundle args=new Bundle();
		args.putBoolean("chat", true);
		Intent i=new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class);
		i.putExtra("class", "CreateChatFragment");
		i.putExtra("args", args);
		// The friends screen is opened first only to fill the shared friends store; the wait below
		// confirms this before the picker is built.
		openFromMenu(home(), 4);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return com.syvitix.android.data.Friends.search("a").size()>0; }});
		FragmentWrapperActivity a=Robolectric.buildActivity(FragmentWrapperActivity.class, i).setup().get();
		final ListView list=content(a);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return list.getAdapter().getCount()>=12; }});
		screen(a, "friend_picker");
		// rows 1 and 2 of the important friends (after the list's pull-to-refresh header and the section header)
		list.performItemClick(null, list.getHeaderViewsCount()+1, 0);
		list.performItemClick(null, list.getHeaderViewsCount()+2, 0);
		// Rows 1 and 2 are users 11 and 12, so two users are selected, with user 11 first.
		ArrayList<UserProfile> chosen=((FriendsView)find(a.getWindow().getDecorView(), FriendsView.class)).getSelectedUsers();
		assertEquals(2, chosen.size());
		assertEquals(11, chosen.get(0).uid);
		// Selecting rows alone does not finish the picker; PeopleMessagesTest finishes it with the
		// done action.
		assertFalse(a.isFinishing());
	}
}
