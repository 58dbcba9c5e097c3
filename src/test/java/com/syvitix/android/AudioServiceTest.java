/*
 * Tests for AudioPlayerService on its own: start commands, control broadcasts, media keys,
 * home-screen widgets and the attachment view that starts playback. Each test builds three tracks
 * (aids 31 to 33, owner 4) with media entries. The start helper creates the service on its first
 * call, passes later intents to the same instance, and waits until preparing has finished. control
 * and key send broadcasts and idle the main looper, so the receiver has run before the next
 * assert. tearDown destroys any service and clears the static sharedInstance.
 */
package com.syvitix.android;

import static com.syvitix.android.AudioTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.content.Intent;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stub.ApiStub;

/** The background service, media keys, widgets and attachment views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioServiceTest {
	static ApiStub stub;
	ServiceController<AudioPlayerService> service;
	/**
	 * JUnit makes a new instance for each test, so the array is refilled in setUp every time.
	 */
	AudioFile[] list=new AudioFile[3];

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
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("api_url", stub.getBaseUrl()).putString("oauth_url", stub.getBaseUrl()).commit();
		Auth.setData("token", "secret", 1, false);
		stub.clearRequests();
		for(int i=0;i<3;i++){
			list[i]=new AudioFile(31+i, 4, "Band", "Track "+i, 100, stub.getBaseUrl()+"/files/t"+i+".mp3");
			AudioPlayerTest.addMedia(list[i].url);
		}
	}

	@After
	public void tearDown(){
		if(service!=null)
			service.destroy();
		AudioPlayerService.sharedInstance=null;
	}

	private Intent play(int position){
		Intent i=new Intent(RuntimeEnvironment.getApplication(), AudioPlayerService.class);
		i.putExtra("action", 2);
		// Sent as a Parcelable[] under "list", unlike the ArrayList under "list_al" that the list
		// screen uses.
		i.putExtra("list", (Parcelable[])list);
		i.putExtra("position", position);
		return i;
	}

	/**
	 * Only the first call builds the service (startId 1); later calls reuse it with startId 2.
	 * Each waits until initing is false.
	 */
	private void start(Intent i) throws Exception{
		if(service==null)
			service=Robolectric.buildService(AudioPlayerService.class, i).create().startCommand(0, 1);
		else
			service.withIntent(i).startCommand(0, 2);
		waitFor(() -> !AudioPlayerService.sharedInstance.initing);
	}

	private static int aid(){
		return AudioPlayerService.sharedInstance.getCurrentFile().aid;
	}

	private static void control(int action){
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL).putExtra("action", action));
		idle();
	}

	@Test
	public void videoPausesAndResumesMusic() throws Exception{
		start(play(0));
		// a second start command must not register the receiver twice
		start(new Intent(RuntimeEnvironment.getApplication(), AudioPlayerService.class).putExtra("action", 9));
		assertTrue(AudioPlayerService.sharedInstance.isPlaying());
		// Action 7 pauses for video and action 8 resumes. After a user pause (action 3), action 8
		// leaves the player paused.
		control(7);
		assertFalse(AudioPlayerService.sharedInstance.isPlaying());
		control(8);
		assertTrue(AudioPlayerService.sharedInstance.isPlaying());
		control(3);
		assertFalse(AudioPlayerService.sharedInstance.isPlaying());
		// a pause the user made is not undone by the video player
		control(8);
		assertFalse(AudioPlayerService.sharedInstance.isPlaying());
	}

	@Test
	public void autoAdvanceAndRetries() throws Exception{
		// Starts on aid 32; completion goes to 33, and completion on the last track wraps round to
		// 31.
		start(play(1));
		AudioPlayerService.sharedInstance.onCompletion(null);
		waitFor(() -> aid()==33);
		AudioPlayerService.sharedInstance.onCompletion(null);
		waitFor(() -> aid()==31);
		// an error that is not an IO error skips to the next track
		assertFalse(AudioPlayerService.sharedInstance.onError(null, 1, 0));
		AudioPlayerService.sharedInstance.onCompletion(null);
		waitFor(() -> aid()==32);
	}

	@Test
	public void followUserPlaysStatusAudio() throws Exception{
		// The status answer has empty text and a track by user 6 that has a playable URL.
		stub.answer("status.get", "{\"response\":{\"text\":\"\",\"audio\":"+track(6, 600, "Friend", "Status song", 90, stub.getBaseUrl()+"/files/st.mp3")+"}}");
		AudioPlayerTest.addMedia(stub.getBaseUrl()+"/files/st.mp3");
		// With act_uid set, the next track comes from that user's status: it is appended after the
		// three tracks, at position 3.
		start(play(0).putExtra("act_uid", 6));
		AudioPlayerService.sharedInstance.nextTrack();
		waitFor(() -> aid()==600);
		assertEquals("6", stub.lastRequest("status.get").params.get("user_id"));
		assertEquals(3, AudioPlayerService.sharedInstance.getPlaylistPosition());
	}

	@Test
	public void singleFileThenShuffle() throws Exception{
		// Action 1 plays one file as a playlist of one, so turning shuffle on keeps it at index 0.
		start(new Intent(RuntimeEnvironment.getApplication(), AudioPlayerService.class).putExtra("action", 1).putExtra("file", list[2]));
		assertEquals(33, aid());
		assertEquals(0, AudioPlayerService.sharedInstance.getPlaylistPosition());
		AudioPlayerService.sharedInstance.setRandom(true);
		assertEquals(list[2], AudioPlayerService.sharedInstance.getPlaylistItem(0));
	}

	@Test
	public void shuffleAroundPlaylists() throws Exception{
		// shuffle is switched on before any playlist was set
		service=Robolectric.buildService(AudioPlayerService.class, play(1)).create();
		AudioPlayerService.sharedInstance.setRandom(true);
		service.startCommand(0, 1);
		waitFor(() -> !AudioPlayerService.sharedInstance.initing);
		assertEquals(32, aid());
		assertEquals(list[1], AudioPlayerService.sharedInstance.getPlaylistItem(1));
		// a single file sent by broadcast leaves no playlist; a new playlist then starts at its position
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL).putExtra("action", 1).putExtra("file", list[0]));
		idle();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioPlayerService.B_ACTION_PLAYER_CONTROL).putExtra("action", 2).putExtra("list", (Parcelable[])list).putExtra("position", 2));
		idle();
		waitFor(() -> aid()==33);
		assertEquals(list[2], AudioPlayerService.sharedInstance.getPlaylistItem(2));
	}

	@Test
	public void mediaKeys() throws Exception{
		start(play(0));
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		waitFor(() -> aid()==32 && !AudioPlayerService.sharedInstance.initing);
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		waitFor(() -> aid()==31 && !AudioPlayerService.sharedInstance.initing);
		key(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertFalse(AudioPlayerService.sharedInstance.isPlaying());
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(AudioPlayerService.sharedInstance.isPlaying());
	}

	private static void key(int code){
		// The package is set so the broadcast reaches the app's receiver; each key sends only an
		// ACTION_DOWN event.
		Intent i=new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		idle();
	}

	/** Keeps what a widget provider pushes (Robolectric's manager keeps only per-id updates). */
	private static class CapturingManager extends AppWidgetManager{
		RemoteViews views;
		CapturingManager(){
			// No platform service is passed; this subclass only records the views pushed through
			// the component-based update.
			super(RuntimeEnvironment.getApplication(), null);
		}
		@Override
		public void updateAppWidget(ComponentName provider, RemoteViews v){
			// Keeps only the latest views, so view() shows the most recent push.
			views=v;
		}
		View view(){
			return views.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		}
	}

	@Test
	public void widgets() throws Exception{
		CapturingManager small=new CapturingManager(), big=new CapturingManager();
		new PlayerWidget().onUpdate(RuntimeEnvironment.getApplication(), small, new int[]{1});
		new PlayerBigWidget().onUpdate(RuntimeEnvironment.getApplication(), big, new int[]{2});
		View v=small.view();
		// With no service running, the small widget shows the inactive text and hides its buttons;
		// tapping it opens the list screen.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.audio_widget_inactive), ((TextView)v.findViewById(R.id.w_player_artist)).getText().toString());
		assertEquals(View.GONE, v.findViewById(R.id.w_player_btns_wrap).getVisibility());
		v.findViewById(R.id.w_player_wrap).performClick();
		Intent open=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("AudioListFragment", open.getStringExtra("class"));
		assertEquals(View.VISIBLE, big.view().findViewById(R.id.w_player_inactive_view).getVisibility());

		start(play(0));
		// The widgets are pushed again after the service has started, so they show the current
		// track.
		PlayerWidget.update(RuntimeEnvironment.getApplication(), small);
		PlayerBigWidget.update(RuntimeEnvironment.getApplication(), big);
		v=small.view();
		assertEquals("Track 0", ((TextView)v.findViewById(R.id.w_player_title)).getText().toString());
		// The next button starts the service with action 5.
		v.findViewById(R.id.w_player_next).performClick();
		Intent next=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(5, next.getIntExtra("action", 0));
		View b=big.view();
		assertEquals(View.GONE, b.findViewById(R.id.w_player_inactive_view).getVisibility());
		b.findViewById(R.id.w_player_shuffle).performClick();
		// The shuffle button's intent is passed back to the running service.
		start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(AudioPlayerService.sharedInstance.isRandom());
		PlayerBigWidget.update(RuntimeEnvironment.getApplication(), big);
		assertEquals(R.drawable.ic_aplayer_shuffle_active, shadowOf(((ImageView)big.view().findViewById(R.id.w_player_shuffle)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void attachmentLookupErrorStopsPlayer() throws Exception{
		// The track has no URL, so the player must look it up with execute.audio.getById; here the
		// stub answers with error 15.
		stub.answer("execute.audio.getById", "{\"error\":{\"error_code\":15,\"error_msg\":\"Access denied\"}}");
		Activity host=Robolectric.buildActivity(Activity.class).setup().get();
		AudioAttachView av=new AudioAttachView(host);
		av.playlist=new AudioFile[]{new AudioFile(40, 4, "Band", "No address", 100, null)};
		host.setContentView(av);
		av.performClick();
		start(shadowOf(host).getNextStartedService());
		assertTrue(stub.lastRequest("execute.audio.getById").params.get("code").contains("4_40"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.audio_play_error), ShadowToast.getTextOfLatestToast());
		assertFalse(AudioPlayerService.sharedInstance.isPlaying());
		// On the lookup error the player shows a toast, stays stopped and leaves the foreground.
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void attachmentPlaysPostPlaylist() throws Exception{
		Activity host=Robolectric.buildActivity(Activity.class).setup().get();
		AudioAttachView av=new AudioAttachView(host);
		av.playlist=list;
		// The view's position 1 becomes the start command's position, so aid 32 plays.
		av.playlistPos=1;
		host.setContentView(av);
		idle();
		av.performClick();
		Intent i=shadowOf(host).getNextStartedService();
		assertEquals(2, i.getIntExtra("action", 0));
		assertEquals(1, i.getIntExtra("position", -1));
		start(i);
		idle();
		assertEquals(32, aid());
		ImageView btn=find(av, ImageView.class);
		// The icon shows pause while playing; the second click pauses and the icon goes back to
		// play.
		assertEquals(R.drawable.ic_audio_panel_pause, shadowOf(btn.getDrawable()).getCreatedFromResId());
		av.performClick();
		start(shadowOf(host).getNextStartedService());
		idle();
		assertFalse(AudioPlayerService.sharedInstance.isPlaying());
		assertEquals(R.drawable.ic_audio_panel_play, shadowOf(btn.getDrawable()).getCreatedFromResId());
		((android.view.ViewGroup)av.getParent()).removeView(av);
	}
}
