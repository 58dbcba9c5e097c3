/*
 * Drives NewVideoPlayerActivity and a post's video tile under Robolectric against an ApiStub
 * server, with Robolectric's ShadowMediaPlayer playing clips registered through media. A test
 * opens the player on a VideoFile through player. It reads private state (the activity's player,
 * timer and addedID, and the wrapper's mp) by reflection through field. The player's reports, such
 * as play start and view count, go to the server, whose request log the tests check. setUp points
 * the API and OAuth addresses at the server and installs a session for user ME before each test;
 * stopPlayer undoes each opened player afterwards.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitix.android.api.VideoFile;
import com.syvitix.android.media.PlayerWrapper;

import org.junit.After;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import stub.ApiStub;

/**
 * The player (NewVideoPlayerActivity with PlayerWrapper over Robolectric's media player shadow)
 * and the video tile of a post. The player's onDestroy ends the process, so no test destroys it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayerTest {
	/**
	 * ME is the session user set in setUp. OTHER owns the test video, so video ids read 5_7.
	 */
	static final int ME=1, OTHER=5;
	/**
	 * One server for the whole class, started before the first test and stopped after the last.
	 */
	static ApiStub api;

	@BeforeClass
	public static void startStub(){
		api=new ApiStub(new File("stubs/data")).start();
	}

	@AfterClass
	public static void stopStub(){
		api.stop();
	}

	@Before
	public void setUp(){
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_url", api.getBaseUrl()).putString("oauth_url", api.getBaseUrl()).commit();
		Auth.setData("token", "secret", ME, false);
		// native graphics must first load on this thread, not on an image loader thread
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		api.clearRequests();
		// The player reports play start and views while it plays; these answers let those calls
		// succeed.
		api.answer("video.playStarted", "{\"response\":1}");
		api.answer("video.incViewCounter", "{\"response\":1}");
	}

	static String url(String q){
		// Gives one address per quality, such as base/files/v7.360.mp4, so the chosen quality can
		// be read back from the data source.
		return api.getBaseUrl()+"/files/v7."+q+".mp4";
	}

	/** Registers a 4-second clip for the media player shadow. */
	static void media(String url){
		// MediaInfo takes the duration, 4000 ms, and a preparation delay of 100 ms. The seek bar
		// maximum of 4 and the 3000 ms seek below follow from that duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 100));
	}

	static VideoFile file(){
		// No quality URLs are set, so a player opened with this file first fetches them with
		// video.get. Tests that set url240 skip that step.
		VideoFile f=new VideoFile();
		f.oid=OTHER;
		f.vid=7;
		f.title="Harbour";
		f.duration=4;
		return f;
	}

	static Activity player;

	static Activity player(VideoFile f){
		// Kept in the static field so stopPlayer can reach the activity after the test, whatever
		// the test did.
		return player=Robolectric.buildActivity(NewVideoPlayerActivity.class, new Intent().putExtra("file", f)).setup().get();
	}

	/** The player is never destroyed (that ends the process): stop its hide timer and engine instead. */
	@After
	public void stopPlayer() throws Exception{
		// Cancels the hide timer and releases the engine so their background work stops with the
		// test. Clearing the field stops a later test from cleaning up the same player again.
		if(player!=null){
			if(field(player, "timer")!=null)
				((java.util.Timer)field(player, "timer")).cancel();
			if(field(player, "player")!=null)
				((PlayerWrapper)field(player, "player")).stopAndRelease();
			player=null;
		}
	}

	static MediaPlayer mediaPlayer(Activity act) throws Exception{
		Object w=field(act, "player");
		// The wrapper keeps its MediaPlayer in the private field mp; playback state is read from
		// that object's shadow.
		return (MediaPlayer)field(w, "mp");
	}

	static Object field(Object o, String name) throws Exception{
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass would throw NoSuchFieldException.
		Field f=o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void fetchesMissingUrlsChoosesQualityAndPlays() throws Exception{
		// The reply lists 240 and 360. {base} in it ends up as the server's address, as the data
		// source check below shows.
		api.answer("video.get", "{\"response\":{\"count\":1,\"items\":[{\"id\":7,\"owner_id\":5,\"title\":\"Harbour\",\"duration\":4,"
				+"\"files\":{\"mp4_240\":\"{base}/files/v7.240.mp4\",\"mp4_360\":\"{base}/files/v7.360.mp4\"}}]}}");
		media(url("360"));
		final Activity act=player(file());
		VideoListTest.waitFor("the quality chooser", new Callable<Boolean>(){
			public Boolean call(){
				return ShadowAlertDialog.getLatestAlertDialog()!=null;
			}
		});
		// The missing URLs are requested by owner and video id joined with an underscore.
		assertEquals("5_7", api.lastRequest("video.get").params.get("videos"));
		Intent pause=null;
		// Keeps the last PLAYER_CONTROL broadcast, the one sent when the player opened.
		for(Intent i:shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if("com.syvitix.android.PLAYER_CONTROL".equals(i.getAction()))
				pause=i;
		assertEquals(7, pause.getIntExtra("action", 0)); // the music pauses
		AlertDialog chooser=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getAdapter().getCount()); // 240, 360
		// Row 1 is 360.
		shadowOf(chooser).clickOnItem(1);
		VideoListTest.waitFor("playback", new Callable<Boolean>(){
			public Boolean call() throws Exception{
				return mediaPlayer(act).isPlaying();
			}
		});
		assertEquals(url("360"), ((PlayerWrapper)field(act, "player")).getDataSource());
		VideoListTest.waitFor("the view count", new Callable<Boolean>(){
			public Boolean call(){
				return api.lastRequest("video.incViewCounter")!=null;
			}
		});
		// 360 is reported as quality 1. The next test also picks row 1 but gets 2 for 480, so the
		// number follows the size, not the row.
		assertEquals("1", api.lastRequest("video.playStarted").params.get("quality"));
		// The seconds of the first time label must reach at least 2, which shows the position
		// advances during playback.
		assertTrue(Integer.parseInt(((TextView)act.findViewById(R.id.video_time1)).getText().toString().split(":")[1])>=2);
		CoreTestSupport.screenshot(act, "video_player");
	}

	@Test
	public void chooserOffersOnlyTheSizesThatExist() throws Exception{
		api.answer("video.get", "{\"response\":{\"count\":1,\"items\":[{\"id\":7,\"owner_id\":5,\"title\":\"Harbour\",\"duration\":4,"
				+"\"files\":{\"mp4_240\":\"{base}/files/v7.240.mp4\",\"mp4_480\":\"{base}/files/v7.480.mp4\"}}]}}");
		media(url("480"));
		final Activity act=player(file());
		VideoListTest.waitFor("the quality chooser", new Callable<Boolean>(){
			public Boolean call(){
				return ShadowAlertDialog.getLatestAlertDialog()!=null;
			}
		});
		AlertDialog chooser=ShadowAlertDialog.getLatestAlertDialog();
		// With only 240 and 480 in the reply, row 1 is 480: the chooser offers only the sizes the
		// reply contains.
		assertEquals("480", chooser.getListView().getAdapter().getItem(1).toString());
		shadowOf(chooser).clickOnItem(1);
		VideoListTest.waitFor("the start report", new Callable<Boolean>(){
			public Boolean call(){
				return api.lastRequest("video.playStarted")!=null;
			}
		});
		assertEquals(url("480"), ((PlayerWrapper)field(act, "player")).getDataSource());
		assertEquals("2", api.lastRequest("video.playStarted").params.get("quality"));
	}

	@Test
	public void screenStaysOnOnlyWhileThePlayerIsInFront() throws Exception{
		VideoFile f=file();
		f.url240=url("240");
		media(f.url240);
		// The controller is kept so the test can drive the lifecycle itself.
		ActivityController<NewVideoPlayerActivity> c=Robolectric.buildActivity(NewVideoPlayerActivity.class, new Intent().putExtra("file", f)).setup();
		player=c.get();
		VideoListTest.waitFor("the screen lock", new Callable<Boolean>(){
			public Boolean call(){
				return ShadowPowerManager.getLatestWakeLock()!=null && ShadowPowerManager.getLatestWakeLock().isHeld();
			}
		});
		PowerManager.WakeLock lock=ShadowPowerManager.getLatestWakeLock();
		// Leaving the foreground must release the wake lock, and coming back must take the same
		// lock again.
		c.pause().stop();
		assertFalse(lock.isHeld());
		c.start().resume();
		assertTrue(lock.isHeld());
	}

	@Test
	public void pauseSeekFillAndReplayAtTheEnd() throws Exception{
		VideoFile f=file();
		f.url240=url("240");
		media(f.url240);
		final Activity act=player(f);
		VideoListTest.waitFor("playback", new Callable<Boolean>(){
			public Boolean call() throws Exception{
				return field(act, "player")!=null && mediaPlayer(act).isPlaying();
			}
		});
		// The play button toggles, so this first click pauses.
		act.findViewById(R.id.video_btn).performClick();
		assertTrue(!mediaPlayer(act).isPlaying());
		SeekBar sb=(SeekBar)act.findViewById(R.id.video_seekbar);
		assertEquals(4, sb.getMax());
		NewVideoPlayerActivity p=(NewVideoPlayerActivity)act;
		// Seeking goes through the same start and stop callbacks a drag would use. The seek runs
		// on the main looper, so the looper is idled before the position is read: 3 on a 4-second
		// bar becomes 3000 ms.
		p.onStartTrackingTouch(sb);
		sb.setProgress(3);
		p.onStopTrackingTouch(sb);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(3000, mediaPlayer(act).getCurrentPosition());
		act.findViewById(R.id.video_resize).performClick();
		assertEquals(R.drawable.ic_video_shrink, shadowOf(((ImageView)act.findViewById(R.id.video_resize)).getDrawable()).getCreatedFromResId());
		// Playing resumes from 3 s and runs through the last second of the 4 s clip; only then is
		// the end menu with the replay button added.
		act.findViewById(R.id.video_btn).performClick();
		VideoListTest.waitFor("the end menu", new Callable<Boolean>(){
			public Boolean call(){
				return act.findViewById(R.id.vbtn_replay)!=null;
			}
		});
		// The log is cleared so the play-start report found next can only come from the replay.
		api.clearRequests();
		act.findViewById(R.id.vbtn_replay).performClick();
		assertTrue(mediaPlayer(act).isPlaying());
		VideoListTest.waitFor("the replay report", new Callable<Boolean>(){
			public Boolean call(){
				return api.lastRequest("video.playStarted")!=null;
			}
		});
	}

	@Test
	public void menuAddsTheVideoAndOpensReport() throws Exception{
		VideoFile f=file();
		f.url240=url("240");
		media(f.url240);
		final Activity act=player(f);
		api.answer("video.add", "{\"response\":321}");
		// Adding keeps the new id, 321, in addedID and sends the video's owner, 5.
		act.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		VideoListTest.waitFor("the add", new Callable<Boolean>(){
			public Boolean call() throws Exception{
				return ((Integer)field(act, "addedID"))==321;
			}
		});
		assertEquals("5", api.lastRequest("video.add").params.get("owner_id"));
		// While addedID is set, the same menu item deletes the added copy by its new id and sets
		// addedID back to 0.
		api.answer("video.delete", "{\"response\":1}");
		act.onOptionsItemSelected(new RoboMenuItem(R.id.add)); // undo
		VideoListTest.waitFor("the undo", new Callable<Boolean>(){
			public Boolean call() throws Exception{
				return ((Integer)field(act, "addedID"))==0;
			}
		});
		assertEquals("321", api.lastRequest("video.delete").params.get("video_id"));
		// Report opens ReportContentActivity with type video and this video's id, 7.
		act.onOptionsItemSelected(new RoboMenuItem(R.id.report));
		Intent report=shadowOf(act).getNextStartedActivity();
		assertEquals(ReportContentActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("video", report.getStringExtra("type"));
		assertEquals(7, report.getIntExtra("itemID", 0));
	}

	@Test
	public void tappingVideoTileStartsPlayerWithThumbnail() throws Exception{
		Activity act=Robolectric.buildActivity(Activity.class).setup().get();
		VideoFile f=file();
		VideoAttachment att=new VideoAttachment(f);
		// setViewSize gives the tile 400 by 300 before getView builds it.
		att.setViewSize(400, 300, false, false);
		VideoAttachView tile=(VideoAttachView)att.getView(act, true);
		// A bitmap is set so there is a thumbnail to pass on. The main looper is then idled so
		// pending main-thread work runs before the labels are read.
		tile.setImageBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		act.setContentView(tile);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Harbour", ((TextView)tile.findViewById(R.id.attach_title)).getText().toString());
		// A duration of 4 seconds shows as 0:04.
		assertEquals("0:04", ((TextView)tile.findViewById(R.id.attach_duration)).getText().toString());
		tile.performClick();
		Intent play=shadowOf(act).getNextStartedActivity();
		assertEquals(NewVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(7, ((VideoFile)play.getParcelableExtra("file")).vid);
		// The click starts the player with the same VideoFile and the thumbnail as a byte array.
		assertNotNull(play.getByteArrayExtra("thumb"));
	}
}
