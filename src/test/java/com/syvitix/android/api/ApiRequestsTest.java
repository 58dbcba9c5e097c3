/*
 * Checks request classes one by one against an ApiStub HTTP server. Each test gives the server a
 * JSON answer per method, runs a request with execSync, then checks what reached its Callback and,
 * through lastRequest, the parameters sent. Callbacks pass their values to got, which keeps the
 * latest arguments and counts invocations in calls. That lets a test tell whether success or fail
 * ran, and how many times. pointAtStub runs before every test: it aims the API and OAuth addresses
 * at the server, installs a session for user 1, clears the request log and resets got and calls.
 */
package com.syvitix.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Auth;
import com.syvitix.android.GeoPlace;
import com.syvitix.android.Message;
import com.syvitix.android.UserProfile;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import stub.ApiStub;

/**
 * The api/ requests that no screen calls yet, one test per purpose: what each sends to the stand-in and
 * what reaches its Callback. Plus the error path and the mended slips.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
	/**
	 * Shared by all tests; started once in startStub and stopped in stopStub.
	 */
	private static ApiStub stub;
	/**
	 * Arguments of the most recent callback; null until one runs.
	 */
	private Object[] got;
	/**
	 * Number of callbacks since the last reset.
	 */
	private int calls;

	@BeforeClass
	public static void startStub() {
		stub = new ApiStub(new File("stubs/data")).start();
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	@Before
	public void pointAtStub() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_url", stub.getBaseUrl()).putString("oauth_url", stub.getBaseUrl()).commit();
		// Requests carry this session (user 1, access token "token"), which the checks below rely
		// on.
		Auth.setData("token", "secret", 1, false);
		stub.clearRequests();
		got = null;
		calls = 0;
	}

	private Map<String, String> sent(String method) {
		// Parameters of the latest request for that method. lastRequest gives null for a method
		// not requested since the log was cleared, so calling this too early throws a
		// NullPointerException.
		return stub.lastRequest(method).params;
	}

	private void got(Object... values) {
		// Called from inside each callback. The values are read right after execSync returns, so
		// the callback must already have run by then.
		got = values;
		calls++;
	}

	@Test
	public void serverErrorReachesFail() {
		// An error object in the reply goes to fail with its error_code and error_msg, 15 and
		// Access denied, instead of to success.
		stub.answer("friends.delete", "{\"error\":{\"error_code\":15,\"error_msg\":\"Access denied\"}}");
		new FriendsDelete(5).setCallback(new FriendsDelete.Callback() {
			public void success(int uid, int result) { got("success"); }
			public void fail(int ecode, String emsg) { got(ecode, emsg); }
		}).execSync();
		assertEquals(Arrays.asList(15, "Access denied"), Arrays.asList(got));
		// the signed session goes with it
		assertEquals("token", sent("friends.delete").get("access_token"));
	}

	@Test
	public void replyWithoutItsDataReachesFail() throws Exception {
		// a count with no items is an empty page
		stub.answer("account.getBanned", "{\"response\":{\"count\":0}}");
		new AccountGetBanned(0, 20).setCallback(new AccountGetBanned.Callback() {
			public void success(int count, ArrayList<UserProfile> users) { got(count, users.size()); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(Arrays.asList(0, 0), Arrays.asList(got));
		// For UsersSearch, a count with no items list is not an empty page: it goes to fail with
		// -1.
		stub.answer("users.search", "{\"response\":{\"count\":3}}");
		new UsersSearch("Ann", 0, 20).setCallback(new UsersSearch.Callback() {
			public void success(ArrayList<UserProfile> users, int total) { got("success"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(-1, got[0]);
		// A string where the new id belongs also ends in fail(-1).
		stub.answer("audio.add", "{\"response\":\"none\"}");
		new AudioAdd(2, 5, 0).setCallback(new AudioAdd.Callback() {
			public void success(int aid) { got("success"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(-1, got[0]);
		// An empty suggestion list ends in fail with a different code, -2.
		stub.answer("execute.friends.getSuggestions", "{\"response\":{\"f\":[]}}");
		new FriendsGetSuggestions(false).setCallback(new FriendsGetSuggestions.Callback() {
			public void success(ArrayList<UserProfile> friends) { got("success"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(-2, got[0]);
		// it forces https, which the stand-in does not serve, so the reply is handed to it directly
		FriendsGetByPhones byPhones = new FriendsGetByPhones(new Vector<String>(Arrays.asList("+15550001")));
		byPhones.setCallback(new FriendsGetByPhones.Callback() {
			public void success(Vector<UserProfile> profiles) { got("success"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		});
		// parse turns the JSON into the request's result, and invokeCallback passes that result
		// on. A reply with a count and one item holding only an id still ends in fail(-1).
		byPhones.invokeCallback(byPhones.parse(new org.json.JSONObject("{\"response\":{\"count\":1,\"items\":[{\"id\":1}]}}")));
		assertEquals(-1, got[0]);
	}

	@Test
	public void signUpAndPhoneChecks() {
		stub.answer("auth.checkPhone", "{\"response\":1}");
		new AuthCheckPhone("+15550001").setCallback(new AuthCheckPhone.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("ok", got[0]);
		assertEquals("+15550001", sent("auth.checkPhone").get("phone"));
		// The request adds client_id by itself.
		assertEquals("YOUR_CLIENT_ID", sent("auth.checkPhone").get("client_id"));

		stub.answer("auth.signup", "{\"response\":{\"sid\":\"s1\"}}");
		// The third argument, 1, goes out as sex and the flag true as voice=1. With the fifth
		// argument null, no sid parameter is sent.
		new AuthSignup("Ann", "Lee", 1, "+15550001", null, true).setCallback(new AuthSignup.Callback() {
			public void success(String sid) { got(sid); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("s1", got[0]);
		Map<String, String> p = sent("auth.signup");
		assertEquals("Ann", p.get("first_name"));
		assertEquals("1", p.get("sex"));
		assertEquals("1", p.get("voice"));
		assertFalse(p.containsKey("sid"));

		stub.answer("auth.confirm", "{\"response\":{\"success\":1,\"user_id\":7}}");
		new AuthConfirm("+15550001", "1234", "pw").setCallback(new AuthConfirm.Callback() {
			public void success(int id) { got(id); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(7, got[0]);
		// AuthConfirm also sends intro=3, which is not one of its constructor arguments.
		assertEquals("1234", sent("auth.confirm").get("code"));
		assertEquals("pw", sent("auth.confirm").get("password"));
		assertEquals("3", sent("auth.confirm").get("intro"));

		stub.answer("auth.restore", "{\"response\":{\"success\":1,\"sid\":\"s2\"}}");
		new AuthRestore("+15550001", "s1", false).setCallback(new AuthRestore.Callback() {
			public void success(String sid) { got(sid); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("s2", got[0]);
		// With its flag false, AuthRestore sends no voice parameter at all rather than voice=0.
		assertFalse(sent("auth.restore").containsKey("voice"));

		stub.answer("account.setInfo", "{\"response\":1}");
		new AccountSetInfo(3).setCallback(new AccountSetInfo.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("ok", got[0]);
		assertEquals("3", sent("account.setInfo").get("intro"));
	}

	@Test
	public void friendsAddDeleteAndList() {
		stub.answer("friends.add", "{\"response\":1}");
		// success gets the uid passed in, 5, and the server's response, 1, as result.
		new FriendsAdd(5, "hi").setCallback(new FriendsAdd.Callback() {
			public void success(int uid, int result) { got(uid, result); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(Arrays.asList(5, 1), Arrays.asList(got));
		assertEquals("hi", sent("friends.add").get("text"));

		stub.answer("friends.delete", "{\"response\":2}");
		new FriendsDelete(6).setCallback(new FriendsDelete.Callback() {
			public void success(int uid, int result) { got(uid, result); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(Arrays.asList(6, 2), Arrays.asList(got));
		assertEquals("6", sent("friends.delete").get("user_id"));

		stub.answer("friends.deleteAllRequests", "{\"response\":1}");
		new FriendsDeleteAllRequests().setCallback(new FriendsDeleteAllRequests.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("ok", got[0]);

		// The entry also has online and bdate; only the id, the joined name and the order
		// parameter are checked.
		stub.answer("friends.get", "{\"response\":{\"count\":1,\"items\":[{\"id\":5,\"first_name\":\"Bob\",\"last_name\":\"Ray\",\"photo_rec\":\"p5\",\"photo_medium_rec\":\"p5\",\"online\":1,\"bdate\":\"1.2\"}]}}");
		new FriendsGet(1, false).setCallback(new FriendsGet.Callback() {
			public void success(ArrayList<UserProfile> friends) { got(friends); }
			public void fail(int eCode, String eMsg) { got(eCode); }
		}).execSync();
		// fullName joins first and last name with a space.
		UserProfile bob = ((ArrayList<UserProfile>) got[0]).get(0);
		assertEquals(5, bob.uid);
		assertEquals("Bob Ray", bob.fullName);
		assertEquals("hints", sent("friends.get").get("order"));
	}

	@Test
	public void friendRequestsAndSuggestions() {
		// Each request is matched to its profile by user_id 5. Its info line is built from the
		// profile's country 1 and city 2, each looked up by id in the title lists, giving Land,
		// Town.
		stub.answer("execute.getFullFriendRequestsNew", "{\"response\":{\"f\":[{\"user_id\":5,\"message\":\"hello\"}],"
				+ "\"p\":[{\"id\":5,\"first_name\":\"Bob\",\"last_name\":\"Ray\",\"photo_rec\":\"p5\",\"photo_medium_rec\":\"p5\",\"country\":1,\"city\":2}],"
				+ "\"c\":[{\"id\":2,\"title\":\"Town\"}],\"cn\":[{\"id\":1,\"title\":\"Land\"}],\"sc\":1,\"mc\":3}}");
		new FriendsGetRequests(0, 20, false).setCallback(new FriendsGetRequests.Callback() {
			public void success(ArrayList<FriendRequest> requests, ArrayList<FriendRequest> recommendations, int totalCount) { got(requests, recommendations, totalCount); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		FriendRequest r = ((ArrayList<FriendRequest>) got[0]).get(0);
		assertEquals("Bob Ray", r.profile.fullName);
		assertEquals("hello", r.message);
		assertEquals("Land, Town", r.info);
		// The page size 20 given to the constructor goes out as count.
		assertEquals("20", sent("execute.getFullFriendRequestsNew").get("count"));

		// Mended slip: no requests at all reported success once, not twice.
		stub.answer("execute.getFullFriendRequestsNew", "{\"response\":{\"f\":[],\"p\":[],\"s\":[],\"sc\":0,\"mc\":3}}");
		// calls is reset so the count below covers only this request; an empty reply must call
		// back exactly once.
		calls = 0;
		new FriendsGetRequests(0, 20, true).setCallback(new FriendsGetRequests.Callback() {
			public void success(ArrayList<FriendRequest> requests, ArrayList<FriendRequest> recommendations, int totalCount) { got(requests); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(1, calls);
		assertTrue(((ArrayList<FriendRequest>) got[0]).isEmpty());
		// The third constructor argument, true, goes out as only_suggests=1.
		assertEquals("1", sent("execute.getFullFriendRequestsNew").get("only_suggests"));

		stub.answer("execute.friends.getSuggestions", "{\"response\":{\"f\":[{\"id\":8,\"first_name\":\"Eve\",\"last_name\":\"Oak\",\"photo_rec\":\"p8\",\"photo_medium_rec\":\"p8\",\"common_count\":2}],\"ct\":[],\"cn\":[],\"mc\":1}}");
		new FriendsGetSuggestions(true).setCallback(new FriendsGetSuggestions.Callback() {
			public void success(ArrayList<UserProfile> friends) { got(friends); }
			public void fail(int eCode, String eMsg) { got(eCode); }
		}).execSync();
		UserProfile eve = ((ArrayList<UserProfile>) got[0]).get(0);
		assertEquals(8, eve.uid);
		// common_count 2 becomes the text 2 mutual friends in the university field.
		assertEquals("2 mutual friends", eve.university);
		// The suggestions request goes out as method execute with a code parameter, and that code
		// asks for the mutual filter.
		assertTrue(sent("execute").get("code").contains("filter:\"mutual\""));

		stub.answer("execute.lookupContacts", "{\"response\":{\"ct\":[],\"cn\":[],\"mc\":0,\"found\":[{\"id\":9,\"first_name\":\"Al\",\"last_name\":\"Fox\",\"photo_50\":\"p9\",\"photo_100\":\"p9\",\"request_sent\":1}],\"other\":[{\"contact\":\"+1555\"}]}}");
		// The contacts go out comma-joined, with phone as the kind and null as the third argument.
		new AccountLookupContacts(Arrays.asList("+1444", "+1555"), "phone", null).setCallback(new AccountLookupContacts.Callback() {
			public void success(ArrayList<UserProfile> found, ArrayList<UserProfile> other) { got(found, other); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		// request_sent 1 marks a found user with isFriend. Unmatched contacts come back as
		// profiles whose extra holds the contact string.
		assertTrue(((ArrayList<UserProfile>) got[0]).get(0).isFriend);
		assertEquals("+1555", ((ArrayList<UserProfile>) got[1]).get(0).extra);
		assertEquals("+1444,+1555", sent("execute.lookupContacts").get("contacts"));
	}

	@Test
	public void groups() {
		stub.answer("groups.get", "{\"response\":{\"count\":1,\"items\":[{\"id\":3,\"name\":\"Club\",\"photo_50\":\"g3\",\"photo_100\":\"g3\",\"type\":\"event\",\"is_closed\":1,\"start_date\":1000}]}}");
		new GroupsGet(1).setCallback(new GroupsGet.Callback() {
			public void success(ArrayList<Group> groups) { got(groups); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		Group g = ((ArrayList<Group>) got[0]).get(0);
		assertEquals("Club", g.name);
		// type event maps to 1, and start_date 1000 is kept as startTime.
		assertEquals(1, g.type);
		assertEquals(1000, g.startTime);
		// The id given to GroupsGet goes out as user_id.
		assertEquals("1", sent("groups.get").get("user_id"));

		stub.answer("execute.groups.getInvites", "{\"response\":{\"g\":[{\"id\":4,\"name\":\"Band\",\"photo_50\":\"g4\",\"photo_100\":\"g4\",\"type\":\"group\",\"invited_by\":5,\"members_count\":12}],\"u\":[{\"id\":5,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}");
		new GroupsGetInvites().setCallback(new GroupsGetInvites.Callback() {
			public void success(ArrayList<GroupInvitation> invitations) { got(invitations); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		// Each invitation gets its inviter from the user list by invited_by 5, and members_count
		// as size.
		GroupInvitation inv = ((ArrayList<GroupInvitation>) got[0]).get(0);
		assertEquals("Band", inv.group.name);
		assertEquals("Bob Ray", inv.inviter.fullName);
		assertEquals(12, inv.size);

		stub.answer("groups.leave", "{\"response\":1}");
		new GroupsLeave(4).setCallback(new GroupsLeave.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("ok", got[0]);
		assertEquals("4", sent("groups.leave").get("group_id"));
	}

	@Test
	public void chatsAndMessages() {
		stub.answer("messages.send", "{\"response\":77}");
		new MessagesSend(2000000003, "hi there", null, null, null).setCallback(new MessagesSend.Callback() {
			public void success(int id) { got(id); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(77, got[0]);
		// Peer 2000000003 goes out as chat_id 3, that is, the peer minus 2000000000.
		assertEquals("3", sent("messages.send").get("chat_id"));
		assertEquals("hi there", sent("messages.send").get("message"));

		stub.answer("messages.createChat", "{\"response\":3}");
		UserProfile a = new UserProfile(), b = new UserProfile();
		a.uid = 5;
		b.uid = 6;
		new MessagesCreateChat(new ArrayList<UserProfile>(Arrays.asList(a, b)), "Trip").setCallback(new MessagesCreateChat.Callback() {
			public void success(int chatID) { got(chatID); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(3, got[0]);
		// The members' uids are joined with commas.
		assertEquals("5,6", sent("messages.createChat").get("user_ids"));

		// Mended slip: the chat reply is one object holding the users.
		stub.answer("messages.getChat", "{\"response\":{\"id\":3,\"title\":\"Trip\",\"admin_id\":1,\"users\":[{\"id\":5,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"sex\":1,\"photo_rec\":\"p5\",\"photo_medium_rec\":\"p5\"}]}}");
		new MessagesGetChatUsers(3).setCallback(new MessagesGetChatUsers.Callback() {
			public void success(int total, Vector<UserProfile> users, int admin, String title) { got(total, users, admin, title); }
			public void fail(int errorCode, String errorMessage) { got(errorCode); }
		}).execSync();
		// total comes out as 1, matching the one user in the list; admin_id and title follow it.
		assertEquals(1, got[0]);
		assertTrue(((Vector<UserProfile>) got[1]).get(0).f);
		assertEquals(Arrays.asList(1, "Trip"), Arrays.asList(got[2], got[3]));

		// The reply holds one entry per peer. Its messages array starts with a count, 1, then the
		// messages, and the result map is keyed by peer.
		stub.answer("execute.messages.getHistory", "{\"response\":[{\"peer\":5,\"messages\":[1,{\"mid\":10,\"from_id\":5,\"date\":100,\"body\":\"yo\",\"read_state\":1}]}]}");
		new GetHistoryBatch(new ArrayList<Integer>(Arrays.asList(5))).setCallback(new GetHistoryBatch.Callback() {
			public void success(HashMap<Integer, ArrayList<Message>> result) { got(result); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		Message m = ((HashMap<Integer, ArrayList<Message>>) got[0]).get(5).get(0);
		assertEquals(10, m.id);
		// The message comes from user 5 while the session user is 1, and out is expected to be
		// false.
		assertFalse(m.out);

		// All seven simple requests get the same answer, 1, and are counted together.
		for (String method : new String[]{"messages.addChatUser", "messages.removeChatUser", "messages.editChat", "messages.delete", "messages.deleteDialog", "messages.markAsRead", "messages.setActivity"})
			stub.answer(method, "{\"response\":1}");
		calls = 0;
		new MessagesAddChatUser(3, 7).setCallback(new MessagesAddChatUser.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		new MessagesRemoveChatUser(3, 7).setCallback(new MessagesRemoveChatUser.Callback() {
			public void success() { got("ok"); }
			public void fail(int errorCode, String errorMessage) { got(errorCode); }
		}).execSync();
		new MessagesEditChat(3, "Trip 2").setCallback(new MessagesEditChat.Callback() {
			public void success() { got("ok"); }
			public void fail(int errorCode, String errorMessage) { got(errorCode); }
		}).execSync();
		new MessagesDelete(Arrays.asList(10, 11)).setCallback(new MessagesDelete.Callback() {
			public void success() { got("ok"); }
			public void fail(int errorCode, String errorMessage) { got(errorCode); }
		}).execSync();
		new MessagesDeleteDialog(5).setCallback(new MessagesDeleteDialog.Callback() {
			public void success() { got("ok"); }
			public void fail(int errorCode, String errorMessage) { got(errorCode); }
		}).execSync();
		new MessagesMarkAsRead(Arrays.asList(10)).setCallback(new MessagesMarkAsRead.Callback() {
			public void success() { got("ok"); }
			public void fail(int errorCode, String errorMessage) { got(errorCode); }
		}).execSync();
		new MessagesSetActivity(5).setCallback(new MessagesSetActivity.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		// Each of the seven called back once, and got holds the last one, MessagesSetActivity's
		// ok.
		assertEquals(7, calls);
		assertEquals("ok", got[0]);
		assertEquals("7", sent("messages.removeChatUser").get("user_id"));
		assertEquals("Trip 2", sent("messages.editChat").get("title"));
		// Message ids go out comma-joined, and setActivity sends type typing.
		assertEquals("10,11", sent("messages.delete").get("message_ids"));
		assertEquals("typing", sent("messages.setActivity").get("type"));
	}

	@Test
	public void pollsPlacesAndBoardTopics() {
		stub.answer("polls.getById", "{\"response\":{\"question\":\"Tea?\",\"answer_id\":2,\"anonymous\":0,\"answers\":[{\"id\":2,\"text\":\"Yes\",\"votes\":3,\"rate\":75.0},{\"id\":3,\"text\":\"No\",\"votes\":1,\"rate\":25.0}]}}");
		// Owner -4 and poll 9. answer_id 2 comes back as ansID, and rate 75.0 becomes percent 75.
		new PollsGetById(-4, 9).setCallback(new PollsGetById.Callback() {
			public void success(String question, int ansID, PollOption[] options, boolean notAnonymous) { got(question, ansID, options); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("Tea?", got[0]);
		assertEquals(2, got[1]);
		PollOption yes = ((PollOption[]) got[2])[0];
		assertEquals("Yes", yes.title);
		assertEquals(75f, yes.percent, 0.01);
		assertEquals("9", sent("polls.getById").get("poll_id"));

		stub.answer("polls.deleteVote", "{\"response\":1}");
		// The last argument, true, goes out as board=1.
		new PollsDeleteVote(-4, 9, 2, true).setCallback(new PollsDeleteVote.Callback() {
			public void success(boolean deleted) { got(deleted); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(true, got[0]);
		assertEquals("1", sent("polls.deleteVote").get("board"));

		stub.answer("places.search", "{\"response\":{\"count\":1,\"items\":[{\"id\":11,\"title\":\"Cafe\",\"latitude\":1.5,\"longitude\":2.5}]}}");
		// The query text goes out as q.
		new PlacesSearch(1.5, 2.5, 2, "caf").setCallback(new PlacesSearch.Callback() {
			public void success(ArrayList<GeoPlace> places) { got(places); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("Cafe", ((ArrayList<GeoPlace>) got[0]).get(0).title);
		assertEquals("caf", sent("places.search").get("q"));

		stub.answer("places.add", "{\"response\":{\"id\":12}}");
		new PlacesAdd("Home", "Main st 1", 1.5, 2.5).setCallback(new PlacesAdd.Callback() {
			public void success(int id) { got(id); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(12, got[0]);
		// Coordinates go out as decimal text, such as 1.5.
		assertEquals("1.5", sent("places.add").get("latitude"));

		// A reply that is a bare number is the new topic's id, 21.
		stub.answer("board.addTopic", "{\"response\":21}");
		new BoardAddTopic(4, "Rules", "Be nice").setCallback(new BoardAddTopic.Callback() {
			public void success(int topicID) { got(topicID); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(21, got[0]);
		assertEquals("Rules", sent("board.addTopic").get("title"));

		stub.answer("board.deleteTopic", "{\"response\":1}");
		new BoardDeleteTopic(4, 21).setCallback(new BoardDeleteTopic.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("ok", got[0]);
		assertEquals("21", sent("board.deleteTopic").get("topic_id"));
	}

	@Test
	public void statusOnlinesAndSubscriptions() {
		stub.answer("status.set", "{\"response\":1}");
		new StatusSet("At home").setCallback(new StatusSet.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("ok", got[0]);
		assertEquals("At home", sent("status.set").get("text"));

		// The map is keyed by user id: a user marked online maps to a positive value and an
		// offline one to 0.
		stub.answer("execute.getUserOnlines", "{\"response\":[{\"id\":5,\"online\":1},{\"id\":6,\"online\":0}]}");
		new GetUserOnlines(Arrays.asList(5, 6)).setCallback(new GetUserOnlines.Callback() {
			public void success(HashMap<Integer, Integer> online) { got(online); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		HashMap<Integer, Integer> online = (HashMap<Integer, Integer>) got[0];
		assertTrue(online.get(5) > 0);
		assertEquals(0, (int) online.get(6));
		assertEquals("5,6", sent("execute.getUserOnlines").get("user_ids"));

		stub.answer("execute.setSubscriptionStatus", "{\"response\":1}");
		// true goes out as subscribe=1, and the new status, 1, is passed to success.
		new SetSubscriptionStatus(5, true).setCallback(new SetSubscriptionStatus.Callback() {
			public void success(int newStatus) { got(newStatus); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(1, got[0]);
		assertEquals("1", sent("execute.setSubscriptionStatus").get("subscribe"));

		stub.answer("notifications.markAsViewed", "{\"response\":1}");
		new NotificationsMarkAsViewed().setCallback(new NotificationsMarkAsViewed.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("ok", got[0]);

		stub.answer("account.unregisterDevice", "{\"response\":1}");
		// The device token goes out as token.
		new C2DMUnregisterDevice("push-1").setCallback(new C2DMUnregisterDevice.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("ok", got[0]);
		assertEquals("push-1", sent("account.unregisterDevice").get("token"));
	}

	@Test
	public void mediaLookups() {
		// tagged_name becomes the tagged user's fullName, the like count 9 becomes totalLikes,
		// liked 1 becomes iLike, and tag_id 44 becomes myTagID.
		stub.answer("execute.video.getTags", "{\"response\":{\"t\":[{\"id\":1,\"tagged_name\":\"Alex\",\"tag_id\":44}],\"l\":9,\"il\":{\"liked\":1}}}");
		new VideoGetInfo(5, 77).setCallback(new VideoGetInfo.Callback() {
			public void success(ArrayList<UserProfile> taggedFriends, int totalLikes, boolean iLike, int myTagID) { got(taggedFriends, totalLikes, iLike, myTagID); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("Alex", ((ArrayList<UserProfile>) got[0]).get(0).fullName);
		assertEquals(Arrays.asList(9, true, 44), Arrays.asList(got[1], got[2], got[3]));
		// The tags are fetched through execute, with code naming video 77.
		assertTrue(sent("execute").get("code").contains("video_id:77"));

		stub.answer("audio.getById", "{\"response\":[{\"id\":8,\"owner_id\":5,\"artist\":\"Band\",\"title\":\"Song\",\"duration\":60,\"url\":\"{base}/files/a.mp3\"}]}");
		// Audio ids in owner_id underscore id form go out as audios.
		new AudioGetById(Arrays.asList("5_8")).setCallback(new AudioGetById.Callback() {
			public void success(ArrayList<com.syvitix.android.AudioFile> f) { got(f); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(1, ((List<?>) got[0]).size());
		assertEquals("5_8", sent("audio.getById").get("audios"));
	}

	@Test
	public void voipSignalling() {
		// params gives the two keys, in order, after the server address.
		stub.answer("voip.init", "{\"response\":{\"server\":\"rtmp://127.0.0.1/live\",\"params\":[\"k1\",\"k2\"]}}");
		new VoipInit().setCallback(new VoipInit.Callback() {
			public void success(String server, String key1, String key2) { got(server, key1, key2); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(Arrays.asList("rtmp://127.0.0.1/live", "k1", "k2"), Arrays.asList(got));

		stub.answer("voip.start", "{\"response\":{\"id\":31,\"near_stream\":\"n1\"}}");
		new VoipStart(5).setCallback(new VoipStart.Callback() {
			public void success(int id, String nearStream) { got(id, nearStream); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(Arrays.asList(31, "n1"), Arrays.asList(got));
		assertEquals("5", sent("voip.start").get("user_id"));

		stub.answer("voip.reply", "{\"response\":{\"rtmp_server\":\"r\",\"near_stream\":\"n\",\"far_stream\":\"f\",\"hash\":\"h\"}}");
		new VoipReply(31, 5).setCallback(new VoipReply.Callback() {
			public void success(String rtmpServer, String nearStream, String farStream, String hash) { got(rtmpServer, nearStream, farStream, hash); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(Arrays.asList("r", "n", "f", "h"), Arrays.asList(got));

		final List<String> events = new ArrayList<String>();
		// The ping reply is a list of events, each with a custom code. Each event reaches its own
		// callback in reply order, and success comes last.
		stub.answer("voip.ping", "{\"response\":[{\"custom\":{\"code\":\"received\"}},{\"custom\":{\"code\":\"camera\",\"available\":1}},{\"custom\":{\"code\":\"reply\",\"stream\":\"s9\"}},{\"custom\":{\"code\":\"hangup\"}}]}");
		VoipPing.Callback pingCallback = new VoipPing.Callback() {
			public void onReceived() { events.add("received"); }
			public void onCamera(boolean available) { events.add("camera " + available); }
			public void onReply(String nearStream) { events.add("reply " + nearStream); }
			public void onHangup() { events.add("hangup"); }
			public void success() { events.add("success"); }
			public void fail(int ecode, String emsg) { events.add("fail " + ecode); }
		};
		new VoipPing(31).setCallback(pingCallback).execSync();
		assertEquals(Arrays.asList("received", "camera true", "reply s9", "hangup", "success"), events);
		// Mended slip: a failed ping reaches fail.
		events.clear();
		stub.answer("voip.ping", "{\"error\":{\"error_code\":10,\"error_msg\":\"Internal error\"}}");
		new VoipPing(31).setCallback(pingCallback).execSync();
		// An error reply reaches only fail, with code 10; no event callback and no success runs.
		assertEquals(Arrays.asList("fail 10"), events);

		for (String method : new String[]{"voip.received", "voip.setDevices", "voip.hangup"})
			stub.answer(method, "{\"response\":1}");
		calls = 0;
		new VoipReceived(31, 5).setCallback(new VoipReceived.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		new VoipSetDevices(31, 5, true).setCallback(new VoipSetDevices.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		// VoipHangup's last argument goes out as reason, 0.
		new VoipHangup(31, 5, 0).setCallback(new VoipHangup.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals(3, calls);
		assertEquals("ok", got[0]);
		// true goes out as camera=1, and VoipReceived's second argument goes out as from_id.
		assertEquals("1", sent("voip.setDevices").get("camera"));
		assertEquals("0", sent("voip.hangup").get("reason"));
		assertEquals("5", sent("voip.received").get("from_id"));
	}

	@Test
	public void notificationKindsAndTheStoredFirstPage() {
		// Three kinds of item: a like on the user's post with the liking user in the feedback
		// items, a comment on the same post with its own likes, and a wall post whose feedback is
		// the post itself.
		stub.answer("notifications.get", "{\"response\":{\"count\":3,\"next_from\":\"n2\",\"new_offset\":3,"
				+ "\"profiles\":[{\"id\":5,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"sex\":1,\"photo_rec\":\"p5\",\"photo_medium_rec\":\"p5\"}],\"items\":["
				+ "{\"type\":\"like_post\",\"date\":100,\"parent\":{\"id\":7,\"to_id\":1,\"from_id\":1,\"date\":90,\"text\":\"My post\"},\"feedback\":{\"count\":1,\"items\":[{\"from_id\":5}]}},"
				+ "{\"type\":\"comment_post\",\"date\":101,\"parent\":{\"id\":7,\"to_id\":1,\"from_id\":1,\"date\":90,\"text\":\"My post\"},\"feedback\":{\"id\":33,\"from_id\":5,\"text\":\"Nice\",\"likes\":{\"count\":2,\"user_likes\":1}}},"
				+ "{\"type\":\"wall\",\"date\":102,\"feedback\":{\"id\":8,\"to_id\":1,\"from_id\":5,\"date\":102,\"text\":\"Hi there\"}}]}}");
		// The stored filter uses | between groups, but it is sent with commas only:
		// likes,followers,friends.
		RuntimeEnvironment.getApplication().getSharedPreferences((String) null, 0).edit().putString("notifications_filter", "likes,followers|friends").commit();
		NotificationsGet.Callback cb = new NotificationsGet.Callback() {
			public void success(Vector<NotificationEntry> notifications, int totalCount, int newOffset, String newFrom) { got(notifications, totalCount, newOffset, newFrom); }
			public void fail(int ecode, String emsg) { got(ecode); }
		};
		// Arguments are offset 0, from 0, count 40, and true to use the stored first page. This
		// call still goes to the server, as the sent filters below show.
		new NotificationsGet(0, "0", 40, true).setCallback(cb).execSync();
		Vector<NotificationEntry> list = (Vector<NotificationEntry>) got[0];
		assertEquals(Arrays.asList(3, 3, "n2"), Arrays.asList(got[1], got[2], got[3]));
		// Feedback user 5 is resolved from the profiles list into users and commentUser; a comment
		// with user_likes 1 sets isLiked.
		assertEquals(NotificationEntry.F_USER, list.get(0).feedbackType);
		assertEquals(NotificationEntry.P_POST, list.get(0).parentType);
		assertTrue(list.get(0).users.get(0).f);
		assertEquals("My post", list.get(0).parent.text);
		assertEquals(NotificationEntry.F_COMMENT, list.get(1).feedbackType);
		assertEquals("Ann Lee", list.get(1).commentUser.fullName);
		// commentID is the feedback id, 33.
		assertEquals(33, list.get(1).commentID);
		assertTrue(list.get(1).isLiked);
		assertEquals(NotificationEntry.A_WALL, list.get(2).action);
		assertEquals("Hi there", list.get(2).parent.text);
		assertEquals("likes,followers,friends", sent("notifications.get").get("filters"));
		assertEquals("40", sent("notifications.get").get("count"));

		// A cached load answers from the stored first page without asking the server.
		stub.clearRequests();
		new NotificationsGet(0, "0", 40, true).setCallback(cb).execSync();
		assertEquals(3, ((Vector<NotificationEntry>) got[0]).size());
		// lastRequest gives null because the method has not been requested since the log was
		// cleared.
		assertNull(stub.lastRequest("notifications.get"));
		// The stored page is the user's: another account's cached load asks the server with its own token.
		Auth.setData("token2", "secret2", 2, false);
		new NotificationsGet(0, "0", 40, true).setCallback(cb).execSync();
		assertEquals("token2", sent("notifications.get").get("access_token"));
	}

	@Test
	public void graphLookupsThroughTheProxyEndAsNetworkFailures() {
		// The fixed https addresses go to the stand-in as proxy; it speaks no TLS, so both lookups
		// end in fail(-1) without any outside call.
		System.setProperty("https.proxyHost", "127.0.0.1");
		// These properties are read when the connections open. Clearing them in finally keeps
		// later tests off the proxy.
		System.setProperty("https.proxyPort", String.valueOf(stub.getPort()));
		try {
			new FacebookGetMe("fb-token").setCallback(new FacebookGetMe.Callback() {
				public void success(String id) { got(id); }
				public void fail(int ecode, String emsg) { got(ecode); }
			}).execSync();
			// A network failure is reported as fail(-1), the same code as an unusable reply.
			assertEquals(-1, got[0]);
			new FacebookGetFriends("fb-token").setCallback(new FacebookGetFriends.Callback() {
				public void success(List<UserProfile> friends) { got(friends); }
				public void fail(int ecode, String emsg) { got(ecode); }
			}).execSync();
			assertEquals(-1, got[0]);
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	/** Logs in through the login form's request, then goes back to the test's session. */
	private static void logIn() throws Exception {
		// authorizeAsync answers on another thread; the latch lets the test wait up to 20 seconds
		// for authDone.
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		final int[] result = {-1};
		Auth.authorizeAsync("user@example.com", "secret1", new Auth.AuthResultReceiver() {
			public void authDone(int r, HashMap<String, String> params) {
				result[0] = r;
				done.countDown();
			}
		});
		assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(Auth.REAUTH_SUCCESS, result[0]);
		// A successful login replaces the stored session, so the test's token, secret and user 1
		// are put back for the checks that follow.
		Auth.setData("token", "secret", 1, false);
	}

	@Test
	public void httpsSettingDecidesTheScheme() throws Exception {
		// The default addresses go to the stand-in as proxy; an https URL to them is noted and sent on
		// as plain http (other https URLs keep the usual handler).
		final URL tls = new URL("https://127.0.0.1/");
		// Collects each https address that went to an api. or oauth. host.
		final List<String> https = new ArrayList<String>();
		// The JVM accepts this factory only once, so it stays installed for the rest of the run.
		// Returning null for other protocols leaves their usual handlers in place.
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
			public URLStreamHandler createURLStreamHandler(String protocol) {
				return !"https".equals(protocol) ? null : new URLStreamHandler() {
					protected URLConnection openConnection(URL u) throws IOException {
						// Other https addresses are opened relative to tls, which was built before
						// the factory and holds the default handler. A spec with the same protocol
						// takes the context's handler, so the call does not come back here.
						if (!u.getHost().startsWith("api.") && !u.getHost().startsWith("oauth."))
							return new URL(tls, u.toString()).openConnection();
						https.add(u.toString());
						// Host and file are kept, the port is dropped, and the plain http request
						// goes through the http proxy to the server.
						return new URL("http", u.getHost(), u.getFile()).openConnection();
					}
				};
			}
		});
		// Removing the address preferences makes requests use the built-in api. and oauth.
		// addresses.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("api_url").remove("oauth_url").commit();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
		try {
			// setting off: plain http, signed with the session secret
			new APIRequest("users.get").execSync();
			// Through a proxy the request line holds the full URL, so path starts with the scheme
			// and host.
			assertTrue(stub.lastRequest("users.get").path, stub.lastRequest("users.get").path.startsWith("http://api."));
			assertTrue(https.isEmpty());
			// Without https, the request is signed with a sig parameter.
			assertTrue(sent("users.get").containsKey("sig"));
			// the login form goes over https, the setting on or off
			logIn();
			// The login request goes over https to the token address even with the setting off.
			assertEquals("https://oauth.syvitix.com/token", https.get(0));
			https.clear();
			// setting on: https, no sig
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("useHTTPS", true).commit();
			stub.clearRequests();
			new APIRequest("users.get").execSync();
			// With useHTTPS on, the API call goes out once, over https, carrying the access token
			// and no sig.
			assertTrue(https.toString(), https.size() == 1 && https.get(0).startsWith("https://api."));
			assertEquals("token", sent("users.get").get("access_token"));
			assertFalse(sent("users.get").containsKey("sig"));
			https.clear();
			logIn();
			assertEquals("https://oauth.syvitix.com/token", https.get(0));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void mendedSlipsOnCalledPaths() {
		// A video that is not there reaches success as null, the player's "not found".
		stub.answer("video.get", "{\"response\":{\"count\":0,\"items\":[]}}");
		// got is preset so that a null afterwards proves success ran with null; if no callback
		// ran, unset would remain.
		got = new Object[]{"unset"};
		new VideoGetById(5, 404, null).setCallback(new VideoGetById.Callback() {
			public void success(VideoFile video) { got(video); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertNull(got[0]);

		// Editing a group album names the group.
		stub.answer("photos.editAlbum", "{\"response\":1}");
		// Album 8 of owner -4: the negative owner goes out as group_id 4, with the description
		// beside it.
		new PhotosEditAlbum(8, "Trip", "Summer", 0, -4).setCallback(new PhotosEditAlbum.Callback() {
			public void success() { got("ok"); }
			public void fail(int ecode, String emsg) { got(ecode); }
		}).execSync();
		assertEquals("ok", got[0]);
		assertEquals("4", sent("photos.editAlbum").get("group_id"));
		assertEquals("Summer", sent("photos.editAlbum").get("description"));
	}
}
