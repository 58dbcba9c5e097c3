/*
 * Robolectric tests of the dialog list, of starting a group chat from that list's menu, and of the
 * local message cache. All of them run against one ApiStub that answers each API method with
 * canned JSON. The stub is started once for the class and stopped after it. setUp points the app
 * at the stub, logs in as user 1, clears the recorded requests and answers friends.get, users.get
 * and messages.getDialogs, so every test sees the same replies. Screen helpers such as
 * openFromMenu, content, waitFor and screen come statically from PeopleTest, while the cache test
 * calls ChatCache directly with no screen.
 */
package com.syvitix.android;

import static com.syvitix.android.PeopleTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.syvitix.android.cache.AddMessageAction;
import com.syvitix.android.cache.ChatCache;
import com.syvitix.android.cache.DeleteMessageAction;
import com.syvitix.android.ui.DialogEntryView;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** The dialog list, a new chat from its menu, and the message cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w720dp-h1280dp")
public class PeopleMessagesTest{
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
		// Native graphics (and its buffer classes) set up on this thread first: the image loader
		// threads decode avatars
		android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		// Cleared before the answers are set, so lastRequest and the request checks in a test see
		// only requests sent after this point.
		stub.clearRequests();
		stub.answer("friends.get", FRIENDS);
		stub.answer("users.get", "{\"response\":["+user(1, "Alex", "Example", 1, 2)+","+user(11, "Zoe", "Zimmer", 1, 1)+","+user(13, "Anna", "Adams", 2, 1)+"]}");
		// Three dialogs, newest date first: an unread message from user 11, a chat with id 5 whose
		// last message has an empty body and one forwarded message, and an outgoing message to
		// user 13. dialogListFromMenu expects the rows in this order.
		stub.answer("messages.getDialogs", "{\"response\":{\"count\":3,\"items\":["
				+"{\"id\":103,\"user_id\":11,\"out\":0,\"read_state\":0,\"date\":1700000300,\"body\":\"See you at eight\"},"
				+"{\"id\":102,\"user_id\":13,\"from_id\":13,\"chat_id\":5,\"title\":\"Trip planning\",\"chat_active\":[11,13],\"out\":0,\"read_state\":1,\"date\":1700000200,\"body\":\"\",\"fwd_messages\":[{\"user_id\":11,\"date\":1700000100,\"body\":\"Tickets\"}]},"
				+"{\"id\":101,\"user_id\":13,\"out\":1,\"read_state\":1,\"date\":1700000100,\"body\":\"Thanks!\"}]}}");
	}

	@Test
	public void dialogListFromMenu() throws Exception{
		final FragmentWrapperActivity a=openFromMenu(home(), 3);
		final ListView list=content(a);
		// Rows arrive from a background load, so the test polls until the list holds all three
		// dialogs.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return list.getCount()==3; }});
		screen(a, "dialogs");
		// rows bound before the first layout describe their preview once bound again
		((android.widget.BaseAdapter)list.getAdapter()).notifyDataSetChanged();
		screen(a, "dialogs");
		DialogEntryView first=(DialogEntryView)list.getChildAt(0);
		// Only the start and the end of the description are checked, so whatever is shown between
		// the parentheses may vary.
		assertTrue(String.valueOf(first.getContentDescription()), first.getContentDescription().toString().startsWith("Zoe Zimmer ("));
		assertTrue(String.valueOf(first.getContentDescription()), first.getContentDescription().toString().endsWith("): See you at eight"));
		// a chat shows its title and the forwarded-messages label
		String chat=list.getChildAt(1).getContentDescription().toString();
		assertTrue(chat, chat.startsWith("In chat Trip planning (") && chat.endsWith("): 1 forwarded message"));
		assertTrue(list.getChildAt(2).getContentDescription().toString().startsWith("Anna Adams ("));
	}

	@Test
	public void newChatFromDialogsMenu() throws Exception{
		stub.answer("messages.createChat", "{\"response\":7}");
		FragmentWrapperActivity dialogs=openFromMenu(home(), 3);
		shadowOf(dialogs).clickMenuItem(R.id.new_message);
		ShadowActivity.IntentForResult pick=shadowOf(dialogs).getNextStartedActivityForResult();
		assertEquals("CreateChatFragment", pick.intent.getStringExtra("class"));
		// the "create conversation" row: the picker answers 1 and is started again for several users
		shadowOf(dialogs).receiveResult(pick.intent, 1, null);
		pick=shadowOf(dialogs).getNextStartedActivityForResult();
		assertTrue(pick.intent.getBundleExtra("args").getBoolean("chat"));
		final FragmentWrapperActivity picker=Robolectric.buildActivity(FragmentWrapperActivity.class, pick.intent).setup().get();
		final ListView list=content(picker);
		// Polls until the picker's adapter holds at least twelve rows, enough for the
		// important-friends rows clicked below.
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return list.getAdapter().getCount()>=12; }});
		// Zoe and Anna among the important friends
		list.performItemClick(null, list.getHeaderViewsCount()+1, 0);
		list.performItemClick(null, list.getHeaderViewsCount()+3, 0);
		((android.view.View)picker.findViewById(R.id.ab_done_text).getParent()).performClick();
		// The done tap went to the parent of the done text, the view that takes the click, and the
		// picker must now be finishing with its result.
		assertTrue(picker.isFinishing());
		// Cleared so the wait below matches only the dialogs reload that follows the picker
		// result, not the first load.
		stub.clearRequests();
		shadowOf(dialogs).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitFor(new Callable<Boolean>(){ public Boolean call(){ return stub.lastRequest("messages.getDialogs")!=null; }});
		assertEquals("11,13", stub.lastRequest("messages.createChat").params.get("user_ids"));
	}

	/**
	 * Builds a message in the dialog with peer 11; the test expects a message whose sender is the
	 * logged-in user 1 to come back marked out.
	 */
	static Message msg(int id, int sender, String text, int time){
		Message m=new Message();
		m.id=id;
		m.sender=sender;
		m.peer=11;
		m.setText(text);
		m.time=time;
		return m;
	}

	@Test
	public void messageCacheKeepsWrittenAndRecentPeers(){
		Context ctx=RuntimeEnvironment.getApplication();
		ArrayList<Message> batch=new ArrayList<Message>();
		batch.add(msg(1, 11, "Hi", 100));
		batch.add(msg(2, 1, "Hello", 110));
		// Seeds peer 11 with two messages; the AddMessageAction below appends a third, which get
		// returns last.
		ChatCache.add(ctx, 11, batch, true);
		ChatCache.apply(ctx, new AddMessageAction(msg(3, 11, "How are you?", 120)));
		Vector<Message> got=ChatCache.get(ctx, 11);
		assertEquals(3, got.size());
		assertEquals("How are you?", got.get(2).text);
		assertTrue(got.get(1).out);
		ChatCache.apply(ctx, new DeleteMessageAction(3));
		assertEquals(2, ChatCache.get(ctx, 11).size());
		// only the 50 most recently updated peers keep their messages
		for(int peer=100;peer<152;peer++){
			ArrayList<Message> one=new ArrayList<Message>();
			one.add(msg(peer, peer, "m", 1));
			// Peers 100 to 151, 52 in all, each get one message after peer 11, so 53 peers have
			// messages; whichever three are dropped, the peers still holding messages must number
			// 50.
			ChatCache.add(ctx, peer, one, true);
		}
		// Peer 11 adds one however many messages it keeps, and every other peer holds at most one,
		// so kept is the number of peers still cached.
		int kept=ChatCache.get(ctx, 11).size()>0 ? 1 : 0;
		for(int peer=100;peer<152;peer++)
			kept+=ChatCache.get(ctx, peer).size();
		assertEquals(50, kept);
	}
}
