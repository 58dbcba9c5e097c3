/*
 * Robolectric tests of profile and people screens against one ApiStub started for the class. They
 * cover the own profile's photo strip opening the viewer, changing, opening and deleting the own
 * avatar, a friend's profile menu and removing the friend, a group's profile and its documents,
 * six UserListView types paging and recovering from an error, and unbanning from the blacklist
 * reached through settings. setUp logs in as user 1 and answers friends, groups, wall and an empty
 * photo list, so each test answers only the methods it exercises. The JSON builders here and the
 * helpers imported from PeopleTest build replies and drive screens, and the checks read the
 * parameters the stub recorded.
 */
package com.syvitix.android;

import static com.syvitix.android.PeopleTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.syvitix.android.api.PhotoAlbum;
import com.syvitix.android.fragments.ProfileFragment;
import com.syvitix.android.ui.ErrorView;
import com.syvitix.android.ui.HorizontalListView;
import com.syvitix.android.ui.PhotoFeedView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** The profile's photo strip and avatar actions, others' and groups' profiles, the people lists by type, the blacklist from settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w720dp-h1280dp")
public class PeoplePhotoTest{
	static ApiStub stub;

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
		CoreTestSupport.pointAt(stub);
		Auth.setData("token", "secret", 1, false);
		// A small bitmap is created and copied out here so native graphics is set up on the test
		// thread before image loader threads decode avatars.
		android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		stub.clearRequests();
		stub.answer("friends.get", FRIENDS);
		stub.answer("groups.get", "{\"response\":{\"count\":1,\"items\":[{\"id\":31,\"name\":\"Hikers\",\"type\":\"group\",\"is_closed\":0,\"photo_50\":\"{base}/files/photo1.png\"}]}}");
		stub.answer("wall.get", "{\"response\":{\"count\":1,\"items\":[{\"id\":4,\"owner_id\":1,\"from_id\":1,\"date\":1690000000,\"text\":\"My first post\"}],\"profiles\":["+user(1, "Alex", "Example", 1, 2)+"]}}");
		// No photos unless a test answers photos.getAll itself, as profilePhotoStripOpensViewer
		// does.
		stub.answer("photos.getAll", "{\"response\":{\"count\":0,\"items\":[]}}");
	}

	/**
	 * JSON for one photo of owner 1 in album -6 with sizes m and x. Each src gets a query naming
	 * the size and id, so photo 202 gives ?m202 and ?x202 on the same file. Even ids get an
	 * 800-high x size and odd ids 453.
	 */
	static String photo(int id){
		String src="{base}/files/photo1.png";
		return "{\"id\":"+id+",\"owner_id\":1,\"album_id\":-6,\"date\":1400000000,\"sizes\":[{\"type\":\"m\",\"src\":\""+src+"?m"+id+"\",\"width\":130,\"height\":98},"
				+"{\"type\":\"x\",\"src\":\""+src+"?x"+id+"\",\"width\":604,\"height\":"+(id%2==0 ? 800 : 453)+"}]}";
	}

	/**
	 * users.get reply for user 1 with status Out hiking; the one argument fills both photo_200 and
	 * photo_100.
	 */
	static String me(String photo){
		return "{\"response\":[{\"id\":1,\"first_name\":\"Alex\",\"last_name\":\"Example\",\"online\":1,\"status\":\"Out hiking\",\"photo_200\":\""+photo+"\",\"photo_100\":\""+photo+"\"}]}";
	}

	/** The colour of the header avatar's centre, or 0 while no bitmap is shown. */
	static int avatarColor(Activity a){
		ImageView iv=(ImageView)a.findViewById(R.id.profile_photo);
		if(!(iv.getDrawable() instanceof BitmapDrawable))
			return 0;
		android.graphics.Bitmap b=((BitmapDrawable)iv.getDrawable()).getBitmap();
		// Masking off the alpha byte leaves 0xRRGGBB, so the result compares directly with colour
		// constants and with an earlier reading.
		return b.getPixel(b.getWidth()/2, b.getHeight()/2) & 0xffffff;
	}

	/** Taps the visible row of the screen's list that shows this text. */
	static void clickRow(ListView list, String text){
		// Only the list's current children are searched, so the row has to be laid out on screen;
		// without a match the method throws instead of clicking.
		for(int i=0;i<list.getChildCount();i++){
			StringBuilder sb=new StringBuilder();
			texts(list.getChildAt(i), sb);
			// texts ends every TextView with a newline, so matching the text plus a newline at the
			// start means the row's first text is exactly this one and not a longer text that
			// begins with it.
			if(sb.toString().startsWith(text+"\n")){
				// Child indexes start at the first visible row, so adding getFirstVisiblePosition
				// gives the adapter position that performItemClick and getItemIdAtPosition use;
				// child 2 with row 5 first visible is position 7.
				int pos=list.getFirstVisiblePosition()+i;
				list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		throw new AssertionError("no row "+text);
	}

	@Test
	public void profilePhotoStripOpensViewer() throws Exception{
		stub.answer("users.get", me("{base}/files/photo1.png"));
		stub.answer("photos.getAll", "{\"response\":{\"count\":3,\"items\":["+photo(201)+","+photo(202)+","+photo(203)+"]}}");
		final FragmentWrapperActivity a=openFromMenu(home(), 0);
		// The strip is looked up on every poll until it exists and its HorizontalListView's
		// adapter holds all three photos of the reply.
		waitFor(new Callable<Boolean>(){ public Boolean call(){
			PhotoFeedView strip=find(a.getWindow().getDecorView(), PhotoFeedView.class);
			return strip!=null && find(strip, HorizontalListView.class).getAdapter().getCount()==3; }});
		// owner_id 1 shows that the strip asks for the logged-in user's own photos.
		assertEquals("1", stub.lastRequest("photos.getAll").params.get("owner_id"));
		screen(a, "profile_photo_strip");
		HorizontalListView strip=find(a.getWindow().getDecorView(), HorizontalListView.class);
		assertTrue(strip.getChildCount()>=3);
		// a tap opens the viewer at that photo, paging through all the user's photos
		strip.performItemClick(strip.getChildAt(1), 1, 0);
		Intent viewer=shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
		Bundle args=viewer.getBundleExtra("args");
		// Child 1 was tapped at position 1, so the viewer must get position 1, owner 1, total 3
		// and the full list, where item 1 is photo 202, the second of the reply.
		assertEquals(1, args.getInt("position"));
		assertEquals(1, args.getInt("all_uid"));
		assertEquals(3, args.getInt("total"));
		assertEquals(202, ((Photo)args.getParcelableArrayList("list").get(1)).id);
	}

	@Test
	public void ownAvatarChangeOpenAndDelete() throws Exception{
		stub.answer("users.get", me(""));
		final FragmentWrapperActivity a=openFromMenu(home(), 0);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return ((TextView)a.findViewById(R.id.profile_name)).getText().length()>0; }});
		// Read before any upload so that, after the delete, the header can be checked to show this
		// same image again.
		final int placeholder=avatarColor(a);
		// no photo yet: the picker offers only to choose one
		a.findViewById(R.id.profile_photo).performClick();
		ShadowActivity.IntentForResult picker=shadowOf(a).getNextStartedActivityForResult();
		// A null custom list means the picker gets no options of its own; once a photo is set it
		// carries two.
		assertNull(picker.intent.getStringArrayListExtra("custom"));
		File img=new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		// The stub's photo1.png is copied into the app cache as me.png, the file name the upload
		// is later checked under.
		Files.copy(new File("stubs/data/photo1.png").toPath(), img.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The picker's result names the chosen file as a file URI string in its file extra; the
		// profile must then start the uploader service.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("file", Uri.fromFile(img).toString()));
		Intent upload=shadowOf(a).getNextStartedService();
		assertEquals(6, upload.getIntExtra("type", 0));
		// Both upload answers must be in place before the service runs below.
		stub.answer("photos.getOwnerPhotoUploadServer", "{\"response\":{\"upload_url\":\"{base}/upload/owner\"}}");
		stub.answer("photos.saveOwnerPhoto", "{\"response\":{\"photo_src\":\"{base}/files/photo1.png?new\"}}");
		// onHandleIntent is called directly on the test thread, so the whole upload has finished
		// when the next line checks the stub for the posted file.
		Robolectric.buildIntentService(UploaderService.class, upload).create().get().onHandleIntent(upload);
		assertNotNull(stub.lastRequest("upload/owner").files.get("me.png"));
		// USER_PHOTO_CHANGED puts the new photo into the header
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return avatarColor(a)==0x5a78a0; }});
		screen(a, "profile_new_avatar");
		// with a photo the picker also offers to open or delete it
		a.findViewById(R.id.profile_photo).performClick();
		picker=shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, picker.intent.getStringArrayListExtra("custom").size());
		// RESULT_FIRST_USER with option 0 picks the first custom entry, which must open the
		// profile's album: album -6, the id the photo JSON uses, owned by user 1.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_FIRST_USER, new Intent().putExtra("option", 0));
		Intent album=shadowOf(a).getNextStartedActivity();
		assertEquals("PhotoListFragment", album.getStringExtra("class"));
		PhotoAlbum pa=album.getBundleExtra("args").getParcelable("album");
		assertEquals(-6, pa.id);
		assertEquals(1, pa.oid);
		a.findViewById(R.id.profile_photo).performClick();
		picker=shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_FIRST_USER, new Intent().putExtra("option", 1));
		// Option 1 asks for confirmation first; the deleteAvatar answer is set before the dialog's
		// positive button sends the request.
		stub.answer("photos.deleteAvatar", "{\"response\":{\"photo_src\":\"\"}}");
		AlertDialog confirm=ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for both the delete request and the header returning to the colour read before the
		// upload.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return stub.lastRequest("photos.deleteAvatar")!=null && avatarColor(a)==placeholder; }});
		a.findViewById(R.id.profile_photo).performClick();
		// After the delete, the picker again comes without custom options.
		assertNull(shadowOf(a).getNextStartedActivityForResult().intent.getStringArrayListExtra("custom"));
	}

	@Test
	public void friendsProfileMenuAndGroupProfile() throws Exception{
		// The profile reply for user 11, whose menu below must offer removal but no add-friend
		// item.
		stub.answer("users.get", "{\"response\":[{\"id\":11,\"first_name\":\"Zoe\",\"last_name\":\"Zimmer\",\"online\":0,\"friend_status\":3,\"photo_200\":\"\"}]}");
		stub.answer("friends.delete", "{\"response\":1}");
		FragmentWrapperActivity friends=openFromMenu(home(), 4);
		final ListView flist=content(friends);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return flist.getAdapter().getCount()>=13; }});
		clickRow(flist, "Zoe Zimmer");
		// clickRow only starts the profile activity; the activity is built here from the started
		// intent.
		final FragmentWrapperActivity a=Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(friends).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return ((TextView)a.findViewById(R.id.profile_name)).getText().length()>0; }});
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return stub.lastRequest("wall.get")!=null; }});
		assertEquals("11", stub.lastRequest("wall.get").params.get("owner_id"));
		// The profile fragment sits under the tag news, the same tag that content and screen read.
		final ProfileFragment f=(ProfileFragment)a.getSupportFragmentManager().findFragmentByTag("news");
		// A fresh MenuBuilder filled through onCreateOptionsMenu shows which items the fragment
		// adds at this moment, without going through the action bar.
		MenuBuilder menu=new MenuBuilder(a);
		f.onCreateOptionsMenu(menu, a.getSupportMenuInflater());
		assertNull(menu.findItem(R.id.profile_add_friend));
		assertNull(menu.findItem(R.id.profile_docs));
		shadowOf(a).clickMenuItem(R.id.profile_remove_friend);
		// once done the menu offers to add the friend again
		waitFor(new Callable<Boolean>(){ public Boolean call(){
			// The menu is rebuilt on every poll, because only a new onCreateOptionsMenu call
			// reflects the changed friend state.
			MenuBuilder m=new MenuBuilder(a);
			f.onCreateOptionsMenu(m, a.getSupportMenuInflater());
			return m.findItem(R.id.profile_add_friend)!=null; }});
		assertEquals("11", stub.lastRequest("friends.delete").params.get("user_id"));

		// a group opens from the groups list under its negative id
		stub.answer("wall.get", "{\"response\":{\"count\":1,\"items\":[{\"id\":9,\"owner_id\":-31,\"from_id\":-31,\"date\":1700000000,\"text\":\"Walk on Sunday\"}],\"groups\":[{\"id\":31,\"name\":\"Hikers\",\"photo_50\":\"{base}/files/photo1.png\",\"photo_100\":\"{base}/files/photo1.png\"}]}}");
		// Both answers are set before the groups screen opens, so the group profile opened from it
		// finds them.
		stub.answer("groups.getById", "{\"response\":[{\"id\":31,\"name\":\"Hikers\",\"type\":\"group\",\"is_closed\":0,\"photo_50\":\"{base}/files/photo1.png\",\"photo_100\":\"{base}/files/photo1.png\"}]}");
		FragmentWrapperActivity groups=openFromMenu(home(), 5);
		final ListView glist=content(groups);
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return glist.getAdapter().getCount()>=1; }});
		screen(groups, "groups_for_profile");
		clickRow(glist, "Hikers");
		final FragmentWrapperActivity g=Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(groups).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return ((TextView)g.findViewById(R.id.profile_name)).getText().length()>0; }});
		final ProfileView gv=find(g.getWindow().getDecorView(), ProfileView.class);
		// One wall item in the reply, so the profile view holds one entry.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return gv.getCount()==1; }});
		String shown=screen(g, "group_profile");
		assertTrue(shown, shown.startsWith("Hikers\nOpen group\n") && shown.contains("Walk on Sunday"));
		assertEquals("Group", g.getTitle().toString());
		// The group's wall is requested with the negative owner id -31, and its documents below
		// with oid -31.
		assertEquals("-31", stub.lastRequest("wall.get").params.get("owner_id"));
		// the group's documents from its menu
		shadowOf(g).clickMenuItem(R.id.profile_docs);
		Intent docs=shadowOf(g).getNextStartedActivity();
		assertEquals("DocumentsFragment", docs.getStringExtra("class"));
		assertEquals(-31, docs.getBundleExtra("args").getInt("oid"));
	}

	/** The list types no screen opens yet, each built as FaveFragment builds its lists. */
	@Test
	public void userListTypesLoadPageAndRetry() throws Exception{
		// Each row runs through the same checks; only TYPE_CHECKINS has a format with a second %d,
		// which page fills with the end offset.
		Object[][] types={
				// type, args, method, answer for N users of total T ("%s" = items, %d = total)
				{UserListView.TYPE_LIKES, args("ltype", 1, "oid", 5, "item_id", 7), "likes.getList", "{\"response\":{\"count\":%d,\"items\":[%s]}}"},
				{UserListView.TYPE_GROUP_MEMBERS, args("gid", 31), "execute.groups.getMembers", "{\"response\":{\"count\":%d,\"users\":[%s]}}"},
				{UserListView.TYPE_FOLLOWERS, args("uid", 11), "users.getFollowers", "{\"response\":{\"count\":%d,\"items\":[%s]}}"},
				{UserListView.TYPE_POLL_VOTERS, args("oid", 5, "poll_id", 8, "answer_id", 9), "polls.getVoters", "{\"response\":[{\"answer_id\":9,\"users\":{\"count\":%d,\"items\":[%s]}}]}"},
				{UserListView.TYPE_CHECKINS, args("place_id", 77), "execute.getPlaceCheckins", "{\"response\":{\"count\":%d,\"new_offset\":%d,\"items\":[%s]}}"},
				{UserListView.TYPE_USER_SUBSCRIPTIONS, args("uid", 11), "users.getSubscriptions", "{\"response\":{\"count\":%d,\"items\":[%s]}}"},
		};
		for(Object[] t:types){
			int type=(Integer)t[0];
			String method=(String)t[2], format=(String)t[3];
			// the first page: two of three
			stub.answer(method, page(format, 3, 2, user(61, "Page", "One", 1, 1)+","+user(62, "Page", "Two", 0, 2)));
			// Cleared per type so count and lastRequest see only this type's requests. The first
			// page answered above has a total of 3 with users 61 and 62.
			stub.clearRequests();
			// The view is built in a bare Activity and loads before being attached to any window;
			// it becomes the content only for the screenshot.
			Activity a=Robolectric.buildActivity(Activity.class).setup().get();
			final UserListView v=new UserListView(a, type, (Bundle)t[1]);
			v.loadData();
			waitFor(new Callable<Boolean>(){ public Boolean call(){ return v.users.size()==2; }});
			ApiStub.Request first=stub.lastRequest(method);
			// the list's end loads the next page once, from where the first ended
			stub.answer(method, page(format, 3, 3, user(63, "Page", "Three", 0, 1)));
			// Called twice in a row; the count of 2 requests below, the first page plus one, shows
			// that only one next-page request went out.
			v.onScrolledToLastItem();
			v.onScrolledToLastItem();
			waitFor(new Callable<Boolean>(){ public Boolean call(){ return v.users.size()==3; }});
			assertEquals(method, 2, count(method));
			// The next page starts at offset 2, the number of users already loaded. Group members
			// send it inside the execute code, and the other types send it as an offset parameter.
			if(type==UserListView.TYPE_GROUP_MEMBERS)
				assertTrue(stub.lastRequest(method).params.get("code"), stub.lastRequest(method).params.get("code").contains("offset:2,"));
			else
				assertEquals(method, "2", stub.lastRequest(method).params.get("offset"));
			// all shown: reaching the end asks for nothing more
			a.setContentView(v);
			String shown=screen(a, "userlist_"+type);
			assertTrue(type+": "+shown, shown.contains("Page One\nPage Two\nPage Three\n"));
			// With all 3 of 3 users loaded, a third end-of-list call must leave the count at 2.
			v.onScrolledToLastItem();
			assertEquals(method, 2, count(method));
			// The first request's parameters come from the args: for likes, ltype 1 is sent as
			// type photo with owner 5 and item 7.
			if(type==UserListView.TYPE_LIKES){
				assertEquals("photo", first.params.get("type"));
				assertEquals("5", first.params.get("owner_id"));
				assertEquals("7", first.params.get("item_id"));
			}
			if(type==UserListView.TYPE_GROUP_MEMBERS)
				assertTrue(first.params.get("code"), first.params.get("code").contains("group_id:\"31\""));
			if(type==UserListView.TYPE_POLL_VOTERS)
				assertEquals("8", first.params.get("poll_id"));
			if(type==UserListView.TYPE_CHECKINS)
				assertEquals("77", first.params.get("place_id"));
			if(type==UserListView.TYPE_FOLLOWERS || type==UserListView.TYPE_USER_SUBSCRIPTIONS)
				assertEquals("11", first.params.get("user_id"));

			// a failure before any row shows the error view; retry loads the list
			stub.answer(method, "{\"error\":{\"error_code\":10,\"error_msg\":\"Internal error\"}}");
			// A fresh view gets the error reply; it is made the window's content before loading,
			// and its ErrorView must become visible.
			Activity b=Robolectric.buildActivity(Activity.class).setup().get();
			final UserListView w=new UserListView(b, type, (Bundle)t[1]);
			b.setContentView(w);
			w.loadData();
			final ErrorView err=find(w, ErrorView.class);
			waitFor(new Callable<Boolean>(){ public Boolean call(){ return err.getVisibility()==View.VISIBLE; }});
			// The retry answer is set before the button is clicked, so the retry loads one user
			// and the list is visible again.
			stub.answer(method, page(format, 1, 1, user(64, "Back", "Again", 0, 1)));
			err.findViewById(R.id.error_button).performClick();
			waitFor(new Callable<Boolean>(){ public Boolean call(){ return w.users.size()==1; }});
			assertEquals(View.VISIBLE, w.list.getVisibility());
			assertTrue(screen(b, "userlist_retry_"+type).contains("Back Again\n"));
		}
	}

	@Test
	public void blacklistFromSettingsRemoveUser() throws Exception{
		stub.answer("account.getBanned", "{\"response\":{\"count\":2,\"items\":["+user(41, "Spam", "Bot", 0, 2)+","+user(42, "Troll", "Face", 0, 2)+"]}}");
		stub.answer("account.unbanUser", "{\"response\":1}");
		FragmentWrapperActivity settings=openFromMenu(home(), 10);
		// android.preference.PreferenceFragment is a framework fragment, so it is found through
		// getFragmentManager, not the support manager used for the other screens.
		android.preference.PreferenceFragment prefs=(android.preference.PreferenceFragment)settings.getFragmentManager().findFragmentByTag("content");
		android.preference.Preference p=prefs.findPreference("blacklist");
		// The preference's click listener is called directly instead of tapping its row; it must
		// start the blacklist screen.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Intent started=shadowOf(settings).getNextStartedActivity();
		BlacklistActivity a=Robolectric.buildActivity(BlacklistActivity.class, started).setup().get();
		final ListView list=find(a.getWindow().getDecorView(), ListView.class);
		// Two banned users plus one more adapter row.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return list.getAdapter().getCount()==2+1; }});
		String shown=screen(a, "blacklist");
		assertTrue(shown, shown.contains("Spam Bot") && shown.contains("Troll Face"));
		// The button in child 1 unbans user 42, as the request check shows, and the adapter drops
		// to one user plus the extra row.
		list.getChildAt(1).findViewById(R.id.flist_item_btn).performClick();
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return list.getAdapter().getCount()==1+1; }});
		assertEquals("42", stub.lastRequest("account.unbanUser").params.get("user_id"));
		StringBuilder sb=new StringBuilder();
		texts(list, sb);
		assertTrue(sb.toString(), sb.toString().contains("Spam Bot") && !sb.toString().contains("Troll Face"));
	}

	/**
	 * Pairs alternate a String key and an Integer value, all stored as ints; an odd count fails on
	 * the missing value with ArrayIndexOutOfBoundsException.
	 */
	static Bundle args(Object... kv){
		Bundle b=new Bundle();
		for(int i=0;i<kv.length;i+=2)
			b.putInt((String)kv[i], (Integer)kv[i+1]);
		return b;
	}

	/** A reply page: the check-ins' format also names the offset the next page starts at. */
	static String page(String format, int total, int end, String items){
		// For check-ins, page(format, 3, 2, items) fills count 3 and new_offset 2; the other
		// formats ignore end and get only the count and the items.
		return format.contains("new_offset") ? String.format(format, total, end, items) : String.format(format, total, items);
	}

	/**
	 * Counts every request for the method that the stub has recorded since the last clearRequests,
	 * whereas lastRequest gives only the newest.
	 */
	static int count(String method){
		int n=0;
		for(ApiStub.Request r:stub.getRequests())
			if(method.equals(r.method))
				n++;
		return n;
	}
}
