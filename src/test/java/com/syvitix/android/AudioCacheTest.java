/*
 * Exercises the audio cache end to end under Robolectric, against an HTTP stub serving files from
 * a temp directory. A track is played through the local proxy, which must pass its bytes through
 * unchanged, save it to disk, list it as saved, play it again without a request, and delete it on
 * demand. A second test plays an MP3 whose tag has no picture and checks the parameters of the
 * cover search that follows. setUp points the app's API at the stub and clears the cache; tearDown
 * stops the service and clears the shared player and proxy properties.
 */
package com.syvitix.android;

import static com.syvitix.android.AudioTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ListView;

import com.syvitix.android.cache.AlbumArtRetriever;
import com.syvitix.android.cache.AudioCache;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import stub.ApiStub;

/** The offline cache with its local proxy, and album art from the tag or the cover search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioCacheTest {
	/**
	 * Shared by both tests: the stub starts once per class and serves files written into data.
	 */
	static ApiStub stub;
	static File data;
	ServiceController<AudioPlayerService> service;

	@BeforeClass
	public static void startStub() throws Exception{
		data=Files.createTempDirectory("audio-stub").toFile();
		stub=new ApiStub(data).start();
	}

	@AfterClass
	public static void stopStub(){
		stub.stop();
	}

	@Before
	public void setUp(){
		// Both API and OAuth preferences point at the stub, so no request from the app leaves the
		// test machine.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("api_url", stub.getBaseUrl()).putString("oauth_url", stub.getBaseUrl()).commit();
		Auth.setData("token", "secret", 1, false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is mounted and registered with free blocks, giving the cache a storage
		// directory with space on it.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// Clearing the cache makes each test start with nothing saved, whatever an earlier test
		// stored.
		AudioCache.clear();
	}

	@After
	public void tearDown(){
		if(service!=null)
			service.destroy();
		// sharedInstance is static and set by the service; clearing it stops the next test's
		// waitFor from reading the previous player.
		AudioPlayerService.sharedInstance=null;
		// Only coverSearchWhenTagHasNoPicture sets these, but clearing them always keeps later
		// tests from routing through the stub.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static byte[] png(int w, int h){
		Bitmap b=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A solid colour gives the bitmap valid, non-empty contents to compress; PNG ignores the
		// quality value of 100.
		b.eraseColor(0xff3366cc);
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	private static void frame(ByteArrayOutputStream tag, String id, byte[] body){
		tag.write(id.getBytes(), 0, 4);
		int n=body.length;
		// The frame size is written as four big-endian bytes, then two zero bytes; for the
		// five-byte artist body they are 0, 0, 0, 5, 0, 0.
		tag.write(new byte[]{(byte)(n>>24), (byte)(n>>16), (byte)(n>>8), (byte)n, 0, 0}, 0, 6);
		tag.write(body, 0, n);
	}

	/** An MP3 with an ID3v2.3 tag (artist, album, maybe a picture) and some frames of noise. */
	private static byte[] mp3(String album, byte[] picture) throws Exception{
		ByteArrayOutputStream tag=new ByteArrayOutputStream();
		frame(tag, "TPE1", "\0Band".getBytes("ISO-8859-1"));
		frame(tag, "TALB", ("\0"+album).getBytes("ISO-8859-1"));
		if(picture!=null){
			ByteArrayOutputStream apic=new ByteArrayOutputStream();
			apic.write("\0image/png\0\3\0".getBytes("ISO-8859-1"));
			apic.write(picture);
			frame(tag, "APIC", apic.toByteArray());
		}
		int n=tag.size();
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// The whole tag's size goes into four bytes of seven bits each, as ID3v2 requires; a
		// 200-byte tag gives 0, 0, 1, 72.
		out.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte)((n>>21)&0x7f), (byte)((n>>14)&0x7f), (byte)((n>>7)&0x7f), (byte)(n&0x7f)});
		out.write(tag.toByteArray());
		// The 30000 bytes after the tag make the file large enough for the proxy to stream in
		// several 4096-byte reads.
		byte[] noise=new byte[30000];
		Arrays.fill(noise, (byte)0x55);
		out.write(noise);
		return out.toByteArray();
	}

	private static String proxyUrl(AudioFile f) throws Exception{
		// The proxy path is url___oid___aid in URL-safe Base64 without padding or line breaks,
		// matching what playThroughProxy registers and then reads.
		String s=f.url+"___"+f.oid+"___"+f.aid;
		return "http://127.0.0.1:48329/"+Base64.encodeToString(s.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/** Plays f with caching on and reads the stream the way the player does. */
	private byte[] playThroughProxy(AudioFile f) throws Exception{
		// The proxy URL is registered as playable media first, so the player can start on it under
		// Robolectric.
		AudioPlayerTest.addMedia(proxyUrl(f));
		Intent i=new Intent(RuntimeEnvironment.getApplication(), AudioPlayerService.class);
		// action 2 with a one-track list starts playback of f; the test then waits until the
		// service has finished initialising.
		i.putExtra("action", 2);
		i.putExtra("list", new Parcelable[]{f});
		service=Robolectric.buildService(AudioPlayerService.class, i).create().startCommand(0, 1);
		waitFor(() -> !AudioPlayerService.sharedInstance.initing);
		InputStream in=new URL(proxyUrl(f)).openStream();
		ByteArrayOutputStream got=new ByteArrayOutputStream();
		byte[] buf=new byte[4096];
		int r;
		// Reading through the proxy to the end is what lets the cache see the whole file; the test
		// later compares these bytes with the source.
		while((r=in.read(buf))>0)
			got.write(buf, 0, r);
		in.close();
		return got.toByteArray();
	}

	private static boolean broadcastCover(int aid){
		// Broadcasts sent during the test are all kept, so this finds an album-art notice for aid
		// whenever it was sent.
		for(Intent i:shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if("com.syvitix.android.ALBUM_ART_AVAILABLE".equals(i.getAction()) && i.getIntExtra("aid", 0)==aid)
				return true;
		return false;
	}

	@Test
	public void streamedTrackIsSavedAndPlaysFromDisk() throws Exception{
		// The tag carries a 300x300 picture, so the cover comes from the file itself and no cover
		// search is needed.
		byte[] song=mp3("Album", png(300, 300));
		Files.write(new File(data, "song.mp3").toPath(), song);
		AudioFile f=new AudioFile(41, 4, "Band", "Cached song", 120, stub.getBaseUrl()+"/files/song.mp3");
		assertArrayEquals(song, playThroughProxy(f));
		// Saving and the cover broadcast both happen after streaming, so the test waits for both.
		waitFor(() -> AudioCache.isCached(4, 41) && broadcastCover(41));
		assertEquals("Cached song", AudioCache.getCachedList(RuntimeEnvironment.getApplication()).get(0).title);
		// The cover counts as present when it is already in memory or when loadCover delivers it.
		waitFor(() -> AlbumArtRetriever.getCoverImage(41, 4, 1)!=null || loadCover(41));

		// listed under "saved"
		Intent li=new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class).putExtra("class", "AudioListFragment").putExtra("args", new Bundle());
		// The stubbed audio.get answer fills the first tabs; the saved list is the third
		// navigation item, index 2.
		stub.answer("audio.get", list());
		final FragmentWrapperActivity a=Robolectric.buildActivity(FragmentWrapperActivity.class, li).setup().get();
		waitFor(() -> a.getSupportActionBar().getNavigationItemCount()>=3);
		a.getSupportActionBar().setSelectedNavigationItem(2);
		final ListView lv=find(a.findViewById(R.id.fragment_wrapper), ListView.class);
		waitFor(() -> lv.getAdapter().getCount()==1);
		// The one saved track's row must show the saved icon.
		assertEquals(android.view.View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.audio_saved_icon).getVisibility());

		// played again it comes from disk, not from the server
		stub.clearRequests();
		// Only the on-disk file 4_41 is registered for the replay, and the request log was
		// cleared, so any request to the stub fails the assertion below.
		AudioPlayerTest.addMedia(new File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/audio/4_41").getAbsolutePath());
		AudioPlayerService.sharedInstance.jumpToTrack(0);
		waitFor(() -> !AudioPlayerService.sharedInstance.initing && AudioPlayerService.sharedInstance.isPlaying());
		assertTrue(stub.getRequests().isEmpty());

		// the player's cache item removes it; clearing the cache empties it
		AudioCache.deleteCurrent();
		assertFalse(AudioCache.isCached(4, 41));
		AudioCache.clear();
		assertEquals(0, AudioCache.getCachedList(RuntimeEnvironment.getApplication()).size());
	}

	private static boolean loadCover(int aid){
		// The array lets the anonymous callback set the result; it reads true only if a bitmap
		// arrived before getCoverImage returned, otherwise false and waitFor tries again.
		final boolean[] ok={false};
		AlbumArtRetriever.getCoverImage(aid, 4, 1, new AlbumArtRetriever.ImageLoadCallback(){
			public void notAvailable(int i, int i2){}
			public void onImageLoaded(Bitmap bitmap, int i, int i2){
				ok[0]=bitmap!=null;
			}
		});
		return ok[0];
	}

	@Test
	public void coverSearchWhenTagHasNoPicture() throws Exception{
		Files.write(new File(data, "plain.mp3").toPath(), mp3("Album (Deluxe)", null));
		// The 500x450 PNG written here is the one file the stub can serve for a cover in this
		// test.
		Files.write(new File(data, "R-cover.png").toPath(), png(500, 450));
		stub.answer("database/search", "{\"results\":[{\"format\":[\"Vinyl\"],\"thumb\":\"{base}/files/R-90-vinyl.png\"},"
				+"{\"format\":[\"CD\",\"Album\"],\"thumb\":\"{base}/files/R-90-cover.png\"}]}");
		// Pointing the JVM's HTTP proxy at the stub sends the cover search's requests, which go to
		// an outside host, to the stub instead.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
		AudioFile f=new AudioFile(42, 4, "Band", "Plain song", 120, stub.getBaseUrl()+"/files/plain.mp3");
		playThroughProxy(f);
		waitFor(() -> broadcastCover(42));
		ApiStub.Request r=stub.lastRequest("database/search");
		assertEquals("Band", r.params.get("artist"));
		// The parenthesised part is cut from the album name, so Album (Deluxe) is searched as
		// Album with its trailing space kept.
		assertEquals("Album ", r.params.get("release_title"));
		// Through the proxy, the stub records the full absolute URL as the request path, so the
		// host can be checked.
		assertTrue(r.path.startsWith("http://api.discogs.com/"));
		waitFor(() -> loadCover(42) || AlbumArtRetriever.getCoverImage(42, 4, 1)!=null);
	}
}
