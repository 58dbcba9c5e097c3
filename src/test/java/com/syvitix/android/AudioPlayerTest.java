/*
 * Tests for the full player screen and its menu, with a real AudioPlayerService behind them. setUp
 * starts the service on three tracks (aids 21 to 23) at position 1, so "Song 1" by owner 8 plays
 * and has lyrics id 5. openPlayer then sends the notification-tap command (action 4, from_notify)
 * and builds AudioPlayerActivity from the intent the service starts. The tests press buttons and
 * menu items, then check the service state through sharedInstance, the activity's views and the
 * requests the stub recorded. tearDown destroys the service and clears sharedInstance, so each
 * test starts fresh.
 */
package com.syvitix.android;

import static com.syvitix.android.CoreTestSupport.screenshot;
import static com.syvitix.android.AudioTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.syvitix.android.fragments.AudioPlaylistFragment;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

import stub.ApiStub;

/** The full player screen and its menu, reached from the notification's tap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPlayerTest {
	static ApiStub stub;
	ServiceController<AudioPlayerService> service;

	/**
	 * Registers a 200000 ms media entry for the URL so ShadowMediaPlayer can prepare it.
	 * AudioListTest and AudioServiceTest call this too.
	 */
	static void addMedia(String url){
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(200000, 0));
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
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("api_url", stub.getBaseUrl()).putString("oauth_url", stub.getBaseUrl()).commit();
		Auth.setData("token", "secret", 1, false);
		stub.clearRequests();
		ArrayList<AudioFile> l=new ArrayList<AudioFile>();
		for(int i=0;i<3;i++){
			// Owner 8 for the first two tracks and owner 1 (the logged-in user) for the third, so
			// only "Song 2" can be deleted. The durations 61 to 63 s make "Song 1" show as 1:02.
			AudioFile f=new AudioFile(21+i, i==2 ? 1 : 8, "Artist "+i, "Song "+i, 61+i, stub.getBaseUrl()+"/files/s"+i+".mp3");
			addMedia(f.url);
			l.add(f);
		}
		// Only the current track has a lyrics id, so the player fetches audio.getLyrics for it.
		l.get(1).lyricsID=5;
		stub.answer("audio.getLyrics", "{\"response\":{\"text\":\"La la la\"}}");
		Intent i=new Intent(RuntimeEnvironment.getApplication(), AudioPlayerService.class);
		i.putExtra("action", 2);
		i.putExtra("list_al", l);
		i.putExtra("position", 1);
		service=Robolectric.buildService(AudioPlayerService.class, i).create().startCommand(0, 1);
		// initing turns false once the first track has been prepared.
		waitFor(() -> !AudioPlayerService.sharedInstance.initing);
	}

	@After
	public void tearDown(){
		service.destroy();
		AudioPlayerService.sharedInstance=null;
	}

	/** The notification's tap shows the player. */
	private AudioPlayerActivity openPlayer() throws Exception{
		// This is the second command to the same service, hence startId 2.
		Intent tap=new Intent(RuntimeEnvironment.getApplication(), AudioPlayerService.class).putExtra("action", 4).putExtra("from_notify", true);
		service.withIntent(tap).startCommand(0, 2);
		// The service starts the player, so the intent is recorded on the application, not on an
		// activity.
		Intent next=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AudioPlayerActivity.class.getName(), next.getComponent().getClassName());
		AudioPlayerActivity a=Robolectric.buildActivity(AudioPlayerActivity.class, next).setup().get();
		idle();
		return a;
	}

	private static String current(){
		return AudioPlayerService.sharedInstance.getCurrentFile().title;
	}

	@Test
	public void playerControls() throws Exception{
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		final AudioPlayerActivity a=openPlayer();
		assertEquals("Artist 1", ((TextView)a.findViewById(R.id.aplayer_artist)).getText().toString());
		assertEquals("1:02", ((TextView)a.findViewById(R.id.aplayer_duration)).getText().toString());
		// The subtitle is one-based: position 1 of 3 shows "2 of 3".
		assertEquals("2 of 3", String.valueOf(a.getSupportActionBar().getSubtitle()));
		waitFor(() -> "La la la".equals(String.valueOf(((TextView)a.findViewById(R.id.audio_player_lyrics)).getText())));
		screenshot(a, "audio_player");
		a.findViewById(R.id.aplayer_next).performClick();
		waitFor(() -> "Song 2".equals(current()) && "3 of 3".equals(String.valueOf(a.getSupportActionBar().getSubtitle())));
		a.findViewById(R.id.aplayer_prev).performClick();
		waitFor(() -> "Song 1".equals(current()));
		a.findViewById(R.id.aplayer_repeat).performClick();
		// Repeat shows on the button as its selected state, as well as in the service.
		assertTrue(AudioPlayerService.sharedInstance.isLoop() && a.findViewById(R.id.aplayer_repeat).isSelected());
		a.findViewById(R.id.aplayer_shuffle).performClick();
		assertTrue(AudioPlayerService.sharedInstance.isRandom());
		// Turning shuffle on keeps the current track at the current playlist position.
		assertEquals(AudioPlayerService.sharedInstance.getCurrentFile(), AudioPlayerService.sharedInstance.getPlaylistItem(AudioPlayerService.sharedInstance.getPlaylistPosition()));
		AudioPlayerService.sharedInstance.seek(500);
		// The progress bar takes the same value that was passed to seek.
		waitFor(() -> ((android.widget.SeekBar)a.findViewById(R.id.aplayer_progress)).getProgress()==500);
		// The track is playing, so this click pauses it.
		a.findViewById(R.id.aplayer_play).performClick();
		assertFalse(AudioPlayerService.sharedInstance.isPlaying());
		// a queued track counts in the subtitle at once
		AudioPlayerService.sharedInstance.enqueue(new AudioFile(99, 8, "Q", "Queued", 10, null));
		// After prev the position is 1 again; one queued track makes the count 4, and the subtitle
		// shows it without waiting.
		assertEquals("2 of 4", String.valueOf(a.getSupportActionBar().getSubtitle()));
	}

	@Test
	public void menuAddUndoAndDelete() throws Exception{
		// audio.add answers with the new copy's id, 77.
		stub.answer("audio.add", "{\"response\":77}");
		stub.answer("audio.delete", "{\"response\":1}");
		final AudioPlayerActivity a=openPlayer();
		shadowOf(a).clickMenuItem(R.id.audio_add);
		// After adding, the current file has the copy's aid 77; oldAid keeps 22, and the request
		// used the original owner 8.
		waitFor(() -> AudioPlayerService.sharedInstance.getCurrentFile().aid==77);
		assertEquals("8", stub.lastRequest("audio.add").params.get("owner_id"));
		assertEquals(22, AudioPlayerService.sharedInstance.getCurrentFile().oldAid);
		assertTrue(hasBroadcast("com.syvitix.android.AUDIO_FILE_ADDED"));
		// on the own copy the same item undoes the add
		shadowOf(a).clickMenuItem(R.id.audio_add);
		// Undo deletes copy 77 and puts the current file back to aid 22.
		waitFor(() -> AudioPlayerService.sharedInstance.getCurrentFile().aid==22);
		assertEquals("77", stub.lastRequest("audio.delete").params.get("audio_id"));
		// an own track is deleted after the confirmation and the next one plays
		AudioPlayerService.sharedInstance.jumpToTrack(2);
		waitFor(() -> "Song 2".equals(current()));
		shadowOf(a).clickMenuItem(R.id.audio_delete);
		AlertDialog d=(AlertDialog)ShadowAlertDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming removes the track: 3 tracks become 2, and audio_id 23 is sent.
		waitFor(() -> AudioPlayerService.sharedInstance.getPlaylistLength()==2);
		assertEquals("23", stub.lastRequest("audio.delete").params.get("audio_id"));
		assertTrue(hasBroadcast("com.syvitix.android.AUDIO_FILE_DELETED"));
	}

	/**
	 * Scans every broadcast that the application shadow recorded in this test.
	 */
	private static boolean hasBroadcast(String action){
		for(Intent i:shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if(action.equals(i.getAction()))
				return true;
		return false;
	}

	@Test
	public void menuSearchSendAndQueue() throws Exception{
		final AudioPlayerActivity a=openPlayer();
		// Searching by artist opens the list screen with the artist's name as the "search"
		// argument.
		shadowOf(a).clickMenuItem(R.id.audio_search_artist);
		Intent search=shadowOf(a).getNextStartedActivity();
		assertEquals("AudioListFragment", search.getStringExtra("class"));
		assertEquals("Artist 1", search.getBundleExtra("args").getCharSequence("search").toString());
		shadowOf(a).clickMenuItem(R.id.send_to_friend);
		Intent send=shadowOf(a).getNextStartedActivity();
		assertEquals(RepostActivity.class.getName(), send.getComponent().getClassName());
		assertTrue(send.getBooleanExtra("msg", false));
		shadowOf(a).clickMenuItem(R.id.audio_list);
		idle();
		// The playlist opens as a fragment with the tag "dialog" and lists the three tracks;
		// tapping row 0 plays "Song 0".
		AudioPlaylistFragment dlg=(AudioPlaylistFragment)a.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView lv=find(dlg.getView(), ListView.class);
		assertEquals(3, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		waitFor(() -> "Song 0".equals(current()));
	}

	@Test
	public void broadcastToStatus() throws Exception{
		stub.answer("audio.setBroadcast", "{\"response\":1}");
		final AudioPlayerActivity a=openPlayer();
		a.findViewById(R.id.aplayer_broadcast).performClick();
		AlertDialog d=(AlertDialog)ShadowAlertDialog.getLatestDialog();
		// Picks the first target and confirms. target_ids "1" is the user id, and audio "8_22" is
		// owner and aid of the current track.
		d.getListView().performItemClick(null, 0, 0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> stub.lastRequest("audio.setBroadcast")!=null);
		assertEquals("1", stub.lastRequest("audio.setBroadcast").params.get("target_ids"));
		assertEquals("8_22", stub.lastRequest("audio.setBroadcast").params.get("audio"));
		assertTrue(a.findViewById(R.id.aplayer_broadcast).isSelected());
	}
}
