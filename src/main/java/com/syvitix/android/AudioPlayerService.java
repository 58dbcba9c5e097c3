/*
 * Plays audio in the background as an Android service. The service owns a single MediaPlayer, the
 * current file and a playlist with an optional shuffled copy. It is driven by start intents, a
 * permission-guarded control broadcast, audio-focus changes, phone-call state and headset
 * unplugging. Each new track goes through playNewFile, which refreshes the notification, remote
 * control and widgets, then on a worker thread fetches a missing URL and calls doStartPlayer.
 * doStartPlayer picks a cached file, the loopback caching proxy or the remote URL, and prepares
 * asynchronously. A pause arms timers that release the player after a minute and stop the service
 * after thirty; resuming cancels both. Progress is pushed every 200 ms to the player view and
 * static callbacks, while play-state changes go to attach views, callbacks, the remote control
 * client and a list-update broadcast.
 */
package com.syvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syvitix.android.api.AudioSetBroadcast;
import com.syvitix.android.cache.AlbumArtRetriever;
import com.syvitix.android.cache.AudioCache;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

public class AudioPlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{
	
	/**
	 * The one player instance; null until doStartPlayer builds it, and set back to null after the
	 * post-pause release timer, an IO error on an uncached file, or onDestroy.
	 */
	private MediaPlayer player=null;
	/**
	 * Runs UpdateProgressTimerTask every 200 ms; null whenever no player view or progress callback
	 * needs updates.
	 */
	private Timer timer=null;
	/**
	 * Last buffering percentage (0–100) from the player; views receive it times ten, so 45 becomes
	 * 450 on a 0–1000 scale.
	 */
	private int nBuffered=0;
	/**
	 * Assigned in onCreate and cleared in onDestroy, so the static callback methods reach the
	 * running service or do nothing.
	 */
	public static AudioPlayerService sharedInstance;
	private AudioFile currentFile=null;
	/**
	 * Fallback list for an ACTION_NEW_PLAYLIST start intent whose "list_al" extra is empty.
	 */
	public static ArrayList<AudioFile> listToPlay;
	/**
	 * Tracks in original order; null means single-file mode (receiver's ACTION_NEW_FILE or
	 * setCurrentFile), where prev/next do nothing and completion drops foreground.
	 */
	private ArrayList<AudioFile> currentPlaylist=new ArrayList<AudioFile>();
	/**
	 * Shuffled copy of currentPlaylist, indexed by playlistPosition when random is on; rebuilt by
	 * setRandom and playNewPlaylist.
	 */
	private ArrayList<AudioFile> randomPlaylist=new ArrayList<AudioFile>();
	/**
	 * Index into currentPlaylist or randomPlaylist; -1 until a playlist is set.
	 */
	private int playlistPosition=-1;
	/**
	 * True from playNewFile or doStartPlayer until onPrepared or onError; while set, isPlaying
	 * reports playing and togglePlayPause only flips pauseAfterInit.
	 */
	public boolean initing=false;
	/**
	 * Views that show the current track's play state; cleared on every track change.
	 */
	private Vector<AudioAttachView> attachViews=new Vector<AudioAttachView>();
	private Notification notification;
	private NotificationManager nm;
	private AudioPlayerView view;
	/**
	 * loop is applied to each new player on prepare and by setLoop; random makes track lookups use
	 * randomPlaylist.
	 */
	private boolean loop=false, random=false;
	private boolean cacheCurrent=false;
	/**
	 * Marks a pause caused by focus loss or ACTION_PAUSE_IF_PLAYING, so focus gain or
	 * ACTION_PLAY_IF_PAUSED resumes only that kind of pause; a user resume clears it.
	 */
	private boolean pausedBySystem=false;
	private boolean currentIsCached=false;
	/**
	 * Counts down consecutive non-fatal player errors: onError decrements it, onCompletion skips
	 * ahead only while it is positive, and both onPrepared and the exhausted case restore 5.
	 */
	private int errorRetries=5;
	/**
	 * When nonzero, nextTrack fetches this user's status audio instead of advancing, and index
	 * lookups ignore the shuffled list.
	 */
	private int statusUserID=0;
	
	/**
	 * Values of the int "action" extra, read both by onStartCommand and by the control broadcast
	 * receiver.
	 */
	public static final int ACTION_NEW_FILE=1;
	public static final int ACTION_NEW_PLAYLIST=2;
	public static final int ACTION_PLAY_PAUSE=3;
	public static final int ACTION_SHOW_PLAYER=4;
	public static final int ACTION_NEXT_TRACK=5;
	public static final int ACTION_PREV_TRACK=6;
	public static final int ACTION_PAUSE_IF_PLAYING=7;
	public static final int ACTION_PLAY_IF_PAUSED=8;
	public static final int ACTION_TOGGLE_REPEAT=9;
	public static final int ACTION_TOGGLE_SHUFFLE=10;
	
	/**
	 * States reported through AttachViewCallback.onPlayStateChanged.
	 */
	public static final int STATE_STOPPED=0;
	public static final int STATE_PLAYING=1;
	public static final int STATE_PAUSED=2;
	public static final int STATE_INITING=3;
	
	
	/**
	 * ACTION_UPDATE_AUDIO_LISTS is sent on each play-state change, ACTION_SERVICE_STOPPING from
	 * onDestroy, and B_ACTION_PLAYER_CONTROL is the action the receiver listens for.
	 */
	public static final String ACTION_UPDATE_PLAYING="com.syvitix.android.PLAYER_PLAYING";
	public static final String ACTION_UPDATE_AUDIO_LISTS="com.syvitix.android.UPDATE_AUDIO_LISTS";
	public static final String ACTION_SERVICE_STOPPING="com.syvitix.android.SERVICE_STOPPING";
	public static final String B_ACTION_PLAYER_CONTROL="com.syvitix.android.PLAYER_CONTROL";
	
	/**
	 * Loopback port of the caching proxy used as the data source when streaming through the cache.
	 */
	private static final int PROXY_PORT=48329;
	
	/**
	 * Free external space required before streaming goes through the caching proxy; 52428800 bytes
	 * is 50 × 1024 × 1024.
	 */
	private static final long MIN_SPACE_TO_CACHE=52428800; // 50mb
	
	/**
	 * Flipped by togglePlayPause while preparing; onPrepared then skips start() and the playing
	 * broadcast, and clears it.
	 */
	private static boolean pauseAfterInit=false;
	
	/**
	 * Static, so onCreate can stop a proxy left from an earlier service instance before starting
	 * its own.
	 */
	private static AudioCache.Proxy cacheProxy;
	
	/**
	 * playerStopTimer fires PLAYER_RELEASE_DELAY (60 000 ms) after a pause; serviceStopTimer fires
	 * SERVICE_STOP_DELAY (1 800 000 ms, thirty minutes) after it.
	 */
	private Timer playerStopTimer;
	private Timer serviceStopTimer;
	private static final long PLAYER_RELEASE_DELAY=60*1000;
	private static final long SERVICE_STOP_DELAY=30*60*1000;
	
	/**
	 * Tapping the notification sends ACTION_SHOW_PLAYER with "from_notify"; built once in onCreate
	 * and reused for every track.
	 */
	private static PendingIntent notificationContentIntent;
	private static final int ID_NOTIFICATION=300;
	
	/**
	 * wifiLockGeneration is bumped under wifiLockSync on every play, pause and destroy; a delayed
	 * release acts only if the counter still equals the value it captured.
	 */
	private WifiManager.WifiLock wifiLock;
	private final Object wifiLockSync=new Object();
	private int wifiLockGeneration=0;
	
	/**
	 * Lock-screen control client, created in registerRemoteControl on API 14 and above; null
	 * otherwise.
	 */
	private RemoteControlClient remoteControlClient;
	
	private TelephonyManager telManager=null;
	
	/**
	 * Static listener lists; progressCallbacks is guarded by its own monitor and copied before the
	 * timer thread walks it.
	 */
	private static ArrayList<AttachViewCallback> attachCallbacks=new ArrayList<AudioPlayerService.AttachViewCallback>();
	private static ArrayList<ProgressCallback> progressCallbacks=new ArrayList<AudioPlayerService.ProgressCallback>();
	
	/**
	 * Set when a call paused playback, so the return to idle can resume it.
	 */
	private boolean pausedByCall=false;
	private CallStateReceiver callStateReceiver=new CallStateReceiver();
	
	/**
	 * Set in onCreate when a specific system media library file is present; cached files are then
	 * served through the proxy with an ".mp3" suffix instead of opened directly.
	 */
	private boolean buggyPlayer=false;

	/**
	 * The custom RemoteViews notification with play/next/prev buttons is used on API 14 and above;
	 * older versions keep the plain notification.
	 */
	private boolean useCustomNotification=Build.VERSION.SDK_INT>=14;

	/**
	 * Registered in onCreate with the ACCESS_DATA permission, so only senders holding it can drive
	 * playback; handles player control, headset plug and album-art-ready broadcasts.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(B_ACTION_PLAYER_CONTROL.equals(intent.getAction())){
				int action=intent.getIntExtra("action", -1);
				Log.d("vk", "action="+action);
				switch(action){
					case ACTION_NEW_FILE:
						// Unlike onStartCommand's ACTION_NEW_FILE, the playlist is left null here,
						// so the file plays alone and next/prev do nothing.
						currentPlaylist=null;
						statusUserID=intent.getIntExtra("act_uid", 0);
						AudioFile file=intent.getParcelableExtra("file");
						playNewFile(file);
						break;
					case ACTION_NEW_PLAYLIST:
						// The Parcelable[] is copied element by element into an AudioFile[], since
						// the array itself cannot be cast.
						Parcelable[] list0=intent.getParcelableArrayExtra("list");
						AudioFile[] list=new AudioFile[list0.length];
						System.arraycopy(list0, 0, list, 0, list0.length);
						statusUserID=intent.getIntExtra("act_uid", 0);
						playNewPlaylist(list, intent.getIntExtra("position", 0));
						break;
					case ACTION_PLAY_PAUSE:
						togglePlayPause();
						break;
					case ACTION_SHOW_PLAYER:
						showPlayer(!intent.hasExtra("no_anim"), intent.hasExtra("from_notify"));
						break;
					case ACTION_NEXT_TRACK:
						nextTrack();
						break;
					case ACTION_PREV_TRACK:
						prevTrack();
						break;
					case ACTION_PAUSE_IF_PLAYING:
						// Marked as a system pause so a later ACTION_PLAY_IF_PAUSED may resume it.
						if(isPlaying()){
							pausedBySystem=true;
							togglePlayPause();
						}
						break;
					case ACTION_PLAY_IF_PAUSED:
						// Resumes only a pause the system made, not one the user made.
						if(!isPlaying() && pausedBySystem)
							togglePlayPause();
						break;
					case ACTION_TOGGLE_REPEAT:
						setLoop(!isLoop());
						break;
					case ACTION_TOGGLE_SHUFFLE:
						setRandom(!isRandom());
						break;
				}
			}
			if(Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())){
				// The "state" extra is 1 when plugged in.
				boolean state=intent.getIntExtra("state", 0)==1;
				// Acts only on a plugged-to-unplugged change; if a call is holding the pause,
				// clearing startAfterCall keeps the call's end from resuming playback.
				if(!state && headsetPlugState){
					if(isPlaying())
						togglePlayPause();
					else if(pausedByCall){
						startAfterCall=false;
					}
				}
				headsetPlugState=state;
			}
			if("com.syvitix.android.ALBUM_ART_AVAILABLE".equals(intent.getAction())){
				int aid=intent.getIntExtra("aid", 0), oid=intent.getIntExtra("oid", 0);
				Log.d("vk", "PS Cover available: "+aid+"_"+oid);
				// Art for a track that is no longer current is ignored.
				if(currentFile!=null && currentFile.aid==aid && currentFile.oid==oid){
					getCoverForWidgets();
					updateNotification();
				}
			}
		}
	};
	/**
	 * Last known plug state; starting false means an unplug event with no earlier plug event does
	 * nothing.
	 */
	private boolean headsetPlugState=false;
	
	/**
	 * True once focus is held; set by a GAIN callback or 500 ms after requesting focus.
	 */
	private boolean haveAudioFocus=false;
	private AudioManager.OnAudioFocusChangeListener focusListener;
	
	/**
	 * Milliseconds to seek to when the next player is prepared; set on pause so a player rebuilt
	 * after release resumes there; 0 means start from the beginning.
	 */
	private int needSeekTo=0;
	
	/**
	 * Adds under the list's lock, then starts the progress timer if the service is running and
	 * none is active.
	 */
	public static void addProgressCallback(ProgressCallback callback){
		synchronized(progressCallbacks){
			progressCallbacks.add(callback);
		}
		if(sharedInstance!=null)
			sharedInstance.startUpdatingProgress();
	}
	
	/**
	 * Starts the 200 ms timer only when none runs and a view or callback listens; the first tick
	 * is immediate.
	 */
	private void startUpdatingProgress(){
		if(timer==null && (view!=null || progressCallbacks.size()>0)){
			timer=new Timer();
			timer.schedule(new UpdateProgressTimerTask(), 0, 200);
		}
	}
	
	/**
	 * Stops only when no player view is registered, so a registered view keeps the timer alive
	 * with zero callbacks.
	 */
	private void stopUpdatingProgress(){
		if(timer!=null && view==null){
			timer.cancel();
			timer=null;
		}
	}
	
	public static void removeProgressCallback(ProgressCallback cb){
		synchronized(progressCallbacks){
			progressCallbacks.remove(cb);
		}
		// The timer is asked to stop only when the last callback has gone.
		if(sharedInstance!=null && progressCallbacks.size()==0)
			sharedInstance.stopUpdatingProgress();
	}
	
	public static void addAttachViewCallback(AttachViewCallback cb){
		attachCallbacks.add(cb);
	}
	
	public static void removeAttachViewCallback(AttachViewCallback cb){
		attachCallbacks.remove(cb);
	}
	
	/**
	 * Returns at once when no file is current; otherwise notifies list screens, the remote control
	 * client, attach callbacks, and then adjusts the Wi-Fi lock.
	 */
	private void broadcastPlayStateChanged(boolean playing){
		if(currentFile==null)
			return;
		Log.i("vk", "Broadcast play state "+playing);
		sendBroadcast(new Intent(ACTION_UPDATE_AUDIO_LISTS));
		if(remoteControlClient!=null){
			// From API 18 the state carries the position and speed 1.0 so the lock screen can show
			// progress; if getCurrentPosition throws in a bad player state, 0 is reported.
			if(Build.VERSION.SDK_INT>=18){
				long pos=0;
				try{
					if(player!=null)
						pos=player.getCurrentPosition();
				}catch(Exception x){}
				remoteControlClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED, pos, 1f);
			}else{
				remoteControlClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
			}
		}
		for(AttachViewCallback cb:attachCallbacks){
			cb.onPlayStateChanged(currentFile.oid, currentFile.aid, playing ? STATE_PLAYING : STATE_PAUSED);
		}
		// Wi-Fi lock handling. Play acquires the lock, or, if it is still held, cancels a pending
		// release. Pause releases it after 5 s unless a later play or pause came in between.
		try{
			if(playing){
				synchronized(wifiLockSync){
					wifiLockGeneration++;
					if(!wifiLock.isHeld())
						wifiLock.acquire();
				}
				Log.d("vk", "acquired wifi lock");
			}else{
				// The generation captured here is compared after the sleep: a pause taking
				// generation 4 followed within 5 s by a play (generation 5) makes the thread see
				// 5≠4 and leave the lock held.
				final int generation;
				synchronized(wifiLockSync){
					generation=++wifiLockGeneration;
				}
				final Runnable r=new Runnable(){
					public void run(){
						try{
							Thread.sleep(5000);
						}catch(Exception ignore){}
						synchronized(wifiLockSync){
							if(generation!=wifiLockGeneration)
								return;
							if (wifiLock.isHeld()){
								wifiLock.release();
							}
						}
						Log.d("vk", "released wifi lock");
					}
				};
				new Thread(r).start();
			}
		}catch(Exception x){
		}
	}
	
	/**
	 * Called by the player at track end and after onError returns false. With a playlist it
	 * advances while errorRetries is positive. Once five errors in a row drive it to zero, it
	 * stops advancing and resets the count to 5. In single-file mode it drops the foreground
	 * notification and resets the view on its UI thread.
	 */
	public void onCompletion(MediaPlayer mp){
		for(AudioAttachView v:attachViews)
			v.setPlaying(false);
		broadcastPlayStateChanged(false);
		if(currentPlaylist!=null){
			if(errorRetries>0) nextTrack();
			if(errorRetries<=0) errorRetries=5;
		}else{
			stopForeground(true);
			if(this.view!=null){
				this.view.post(new Runnable(){
					public void run(){
						AudioPlayerService.this.view.setPlaying(false);
						AudioPlayerService.this.view.setProgress(0, "0:00");
						AudioPlayerService.this.view.setBuffered(0);
					}
				});
			}
		}
	}
	
	public void onCreate(){
		sharedInstance=this;
		nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Legacy constructor; ongoing and no-clear flags keep the notification from being swiped
		// away while playing.
		notification=new Notification(R.drawable.ic_stat_notify_play, null, 0);
		notification.flags|=Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR;
		Intent intent=new Intent(this, getClass());
		intent.putExtra("action", ACTION_SHOW_PLAYER);
		intent.putExtra("from_notify", true);
		// The same PendingIntent serves every track; FLAG_UPDATE_CURRENT refreshes its extras if
		// one already exists.
		notificationContentIntent=PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, null, null, notificationContentIntent);
		
		// The static field may still hold a proxy from an earlier instance, so it is stopped
		// before a new one starts.
		if(cacheProxy!=null)
			cacheProxy.stop();
		cacheProxy=new AudioCache.Proxy(getApplicationContext());
		cacheProxy.start();

		IntentFilter itfl=new IntentFilter();
		itfl.addAction(B_ACTION_PLAYER_CONTROL);
		itfl.addAction(Intent.ACTION_HEADSET_PLUG);
		itfl.addAction("com.syvitix.android.ALBUM_ART_AVAILABLE");
		registerReceiver(receiver, itfl, "com.syvitix.android.permission.ACCESS_DATA", null);

		if(wifiLock==null){
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiLock=wifiManager.createWifiLock("vk_audio_streaming_player");
		}
		
		// The call listener is registered once per instance and removed in onDestroy with
		// LISTEN_NONE.
		if(telManager==null){
			telManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		// Devices with the CedarX media library get a player workaround
		try{
			buggyPlayer=new File("/system/lib/libCedarX.so").exists();
			if(buggyPlayer)
				Log.w("vk", "Found CedarX, enabling workaround!");
		}catch(Throwable x){}
	}
	
	/**
	 * Stops and releases the player, ends cache playback for the current file, cancels all three
	 * timers, releases the Wi-Fi lock and remote control, then unregisters the receiver and call
	 * listener and stops the proxy.
	 */
	public void onDestroy(){
		if(player!=null){
			if(isPlaying())
				player.stop();
			player.release();
			player=null;
		}
		if(currentFile!=null){
			AudioCache.endPlayback(currentFile.oid, currentFile.aid);
		}
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		if(playerStopTimer!=null){
			playerStopTimer.cancel();
			playerStopTimer=null;
		}
		if(serviceStopTimer!=null){
			serviceStopTimer.cancel();
			serviceStopTimer=null;
		}
		synchronized(wifiLockSync){
			// Bumping the generation makes any pending release thread return without touching the
			// lock.
			wifiLockGeneration++;
			if(wifiLock!=null && wifiLock.isHeld())
				wifiLock.release();
		}
		unregisterRemoteControl();
		currentFile=null;
		unregisterReceiver(receiver);
		updateWidgets();
		
		if(telManager!=null)
			telManager.listen(callStateReceiver, PhoneStateListener.LISTEN_NONE);
		
		sharedInstance=null;
		if(cacheProxy!=null){
			cacheProxy.stop();
			cacheProxy=null;
		}
		// Only receivers holding the ACCESS_DATA permission get the stopping notice.
		sendBroadcast(new Intent(ACTION_SERVICE_STOPPING), "com.syvitix.android.permission.ACCESS_DATA");
		super.onDestroy();
	}
	
	/**
	 * Binding returns null; other code reaches the service through start intents, broadcasts or
	 * sharedInstance.
	 */
	public IBinder onBind(Intent arg0){
		return null;
	}
	
	/**
	 * Replaces any registered view and always restarts the progress timer. Then, on the view's
	 * thread, it shows the current track, buffer level (percent × 10), play state and "position of
	 * total".
	 */
	public void registerPlayerView(final AudioPlayerView view){
		this.view=view;
		if(timer!=null)
			timer.cancel();
		timer=new Timer();
		timer.schedule(new UpdateProgressTimerTask(), 0, 200);
		view.post(new Runnable(){
			public void run(){
				if(currentFile!=null && view!=null){
					view.displayInfo(currentFile);
					view.setBuffered(nBuffered*10);
					view.setPlaying(isPlaying());
					if(currentPlaylist!=null)
						view.setNumber(playlistPosition+1, currentPlaylist.size());
				}
			}
		});
	}
	
	/**
	 * A new view receives the current play state at once.
	 */
	public void addAttachView(AudioAttachView av){
		attachViews.add(av);
		av.setPlaying(isPlaying());
	}
	
	public void removeAttachView(AudioAttachView av){
		attachViews.remove(av);
	}
	
	/**
	 * Only the registered view is dropped; the timer stops only if no progress callbacks remain,
	 * otherwise it keeps feeding them.
	 */
	public void unregisterPlayerView(AudioPlayerView av){
		if(view!=null){
			if(view.equals(av)){
				if(progressCallbacks.size()==0){
					timer.cancel();
					timer=null;
				}
				view=null;
			}
		}
	}
	
	/**
	 * Scales the player's 0–100 percentage to 0–1000 for the view and each progress callback, e.g.
	 * 37 becomes 370.
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent){
		nBuffered=percent;
		if(view!=null)
			view.setBuffered(percent*10);
		if(currentFile!=null){
			for(ProgressCallback c:progressCallbacks)
				c.onBufferProgressChanged(currentFile.oid, currentFile.aid, percent*10);
		}
	}

	/**
	 * Returns START_NOT_STICKY, so the system does not recreate the service with a null intent
	 * after killing it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId){
		AudioFile file;
		int action=intent.getIntExtra("action", -1);
		Log.d("vk", "action="+action);
		switch(action){
		case ACTION_NEW_FILE:
			// Wraps the file in a one-item playlist at position 0, so prev/next do nothing until
			// enqueue adds more.
			currentPlaylist=null;
			statusUserID=intent.getIntExtra("act_uid", 0);
			currentPlaylist=new ArrayList<AudioFile>();
			currentPlaylist.add((AudioFile)intent.getParcelableExtra("file"));
			playlistPosition=0;
			file=intent.getParcelableExtra("file");
			playNewFile(file);
			break;
		case ACTION_NEW_PLAYLIST:
			// This path leaves statusUserID as it was; an empty "list_al" falls back to the static
			// listToPlay.
			if(intent.hasExtra("list_al")){
				ArrayList<AudioFile> l=intent.getParcelableArrayListExtra("list_al");
				if(l.size()==0){
					playNewPlaylist(listToPlay.toArray(new AudioFile[]{}), intent.getIntExtra("position", 0));
				}else{
					playNewPlaylist(l.toArray(new AudioFile[]{}), intent.getIntExtra("position", 0));
				}
			}else{
				Parcelable[] list0=intent.getParcelableArrayExtra("list");
				statusUserID=intent.getIntExtra("act_uid", 0);
				// An empty array is ignored, so playNewPlaylist never indexes an empty list.
				if(list0.length!=0){
					AudioFile[] list=new AudioFile[list0.length];
					System.arraycopy(list0, 0, list, 0, list0.length);
					playNewPlaylist(list, intent.getIntExtra("position", 0));
				}
			}
			break;
		case ACTION_PLAY_PAUSE:
			// A pause from the notification button keeps an updated notification in place instead
			// of leaving foreground.
			togglePlayPause(!intent.hasExtra("from_notify"));
			break;
		case ACTION_SHOW_PLAYER:
			showPlayer(!intent.hasExtra("no_anim"), intent.hasExtra("from_notify"));
			break;
		case ACTION_NEXT_TRACK:
			nextTrack();
			break;
		case ACTION_PREV_TRACK:
			prevTrack();
			break;
		case ACTION_TOGGLE_REPEAT:
			setLoop(!isLoop());
			break;
		case ACTION_TOGGLE_SHUFFLE:
			setRandom(!isRandom());
			break;
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Forwards the legacy start callback to onStartCommand with flags 0.
	 */
	public void onStart(Intent intent, int startId){
		onStartCommand(intent, 0, startId);
	}

	/**
	 * Handles player errors by cause. A failing cached file (any what except -38) is dropped from
	 * the cache and replayed from the network. An IO error on an uncached file not yet retried
	 * releases the player and leaves foreground. Any other error except -38 shows a toast,
	 * decrements errorRetries and returns false so onCompletion skips on. Every other case returns
	 * true.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra){
		Log.e("vk", "MediaPlayer error: "+what+", "+extra);
		// error makes isPlaying report false until doStartPlayer clears it.
		error=true;
		initing=false;
		boolean stop=true;
		if(what!=-38 && AudioCache.isCached(currentFile.oid, currentFile.aid)){
			// With the cache copy gone, the replay through playNewFile streams from the network
			// instead.
			AudioCache.deleteCurrent();
			AudioCache.endPlayback(currentFile.oid, currentFile.aid);
			playNewFile(currentFile);
		}else if(what==MediaPlayer.MEDIA_ERROR_UNKNOWN && extra==MediaPlayer.MEDIA_ERROR_IO && !currentFile.retried){
			Log.d("vk", "404 not found");
			Toast.makeText(getApplicationContext(), R.string.audio_play_error, Toast.LENGTH_SHORT).show();
			try{
				if(this.playerStopTimer!=null){
					this.playerStopTimer.cancel();
					this.playerStopTimer=null;
				}
				try{
					player.stop();
				}catch(Exception ignore){}
				player.release();
				player=null;
			}catch(Exception x){
				Log.w("vk", x);
			}
			broadcastPlayStateChanged(false);
			stopForeground(true);
		}else if(what!=-38){
			Toast.makeText(getApplicationContext(), R.string.audio_play_error, Toast.LENGTH_SHORT).show();
			errorRetries--;
			// Returning false makes the player call onCompletion, which moves to the next track.
			stop=false;
		}
		return stop;
	}
	
	public void cacheCurrentFile(){
		AudioCache.saveCurrent(true);
	}
	
	/**
	 * Claims media buttons, requests audio focus if not held, and on API 14+ sets up a
	 * RemoteControlClient with transport flags and the current track's metadata, then loads cover
	 * art. Needs currentFile set; any exception silently skips the remaining steps.
	 */
	public void registerRemoteControl(){
		AudioManager m=(AudioManager)getSystemService(AUDIO_SERVICE);
		try{
			m.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
			Intent i=new Intent(Intent.ACTION_MEDIA_BUTTON);
			i.setComponent(new ComponentName(this, MediaButtonReceiver.class));
			PendingIntent pi=PendingIntent.getBroadcast(getApplicationContext(), 0, i, 0);
			
			AudioManager.OnAudioFocusChangeListener fl=new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					// On regain, if the call-end resume hasn't been cancelled and focus had been
					// lost, a ducked track fades back up from 0.2 and a system-paused one resumes.
					if(focusChange==AudioManager.AUDIOFOCUS_GAIN){
						Log.d("vk", "AUDIOFOCUS_GAIN, paused by system="+pausedBySystem+", paused by call="+pausedByCall);
						if(startAfterCall && player!=null && !haveAudioFocus){
							if(isPlaying()){
								fadeIn(0.2f);
							}else if(pausedBySystem){
								pausedBySystem=false;
								togglePlayPause();
							}
						}
						startAfterCall=true;
						haveAudioFocus=true;
					}
					if(focusChange==AudioManager.AUDIOFOCUS_LOSS){
						Log.d("vk", "AUDIOFOCUS_LOSS");
						if(player!=null && haveAudioFocus){
							try{
								if(player.isPlaying()){
									togglePlayPause();
									pausedBySystem=true;
								}
							}catch(Exception ignore){}
						}
						haveAudioFocus=false;
					}
					if(focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
						Log.d("vk", "AUDIOFOCUS_LOSS_TRANSIENT");
						if(player!=null){
							try{
								if(player.isPlaying()){
									pausedBySystem=true;
									togglePlayPause();
								}
							}catch(Exception ignore){}
						}
						haveAudioFocus=false;
					}
					// Ducking lowers the volume toward 0.2 in 50 steps of 10 ms instead of
					// pausing.
					if(focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){
						Log.d("vk", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
						if(player!=null){
							try{
								if(player.isPlaying()){
									fadeOut(0.2f);
								}
							}catch(Exception ignore){}
						}
						haveAudioFocus=false;
					}
				}
			};
			
			// requestAudioFocus is invoked by reflection; haveAudioFocus is set true 500 ms later
			// on a separate thread whatever the request's outcome.
			if(!haveAudioFocus){
				Log.d("vk", "Request audio focus. "+haveAudioFocus);
				Method method = m.getClass().getMethod(("requestAudioFocus"),
			    		Class.forName("android.media.AudioManager$OnAudioFocusChangeListener"),
			            int.class, int.class);
				focusListener=fl;
				method.invoke(m, fl, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							Thread.sleep(500);
						}catch(Exception ignore){}
						haveAudioFocus=true;
					}
				}).start();
			}
			
			// Starts in PLAYING state with artwork cleared; getCoverForWidgets fills the artwork
			// in later. Duration is seconds times 1000L, e.g. 215 gives 215000 ms, computed as
			// long.
			if(Build.VERSION.SDK_INT>=14){
				remoteControlClient=new RemoteControlClient(pi);
				m.registerRemoteControlClient(remoteControlClient);
				remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
				remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
						RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE);
				remoteControlClient.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentFile.artist)
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentFile.artist)
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentFile.title)
					.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, currentFile.duration*1000L)
					.apply();
				// On API 18+ the lock screen can read the position and seek; after a seek, the
				// position the player actually reached is reported back.
				if(Build.VERSION.SDK_INT>=18){
					remoteControlClient.setOnGetPlaybackPositionListener(new RemoteControlClient.OnGetPlaybackPositionListener(){
						@Override
						public long onGetPlaybackPosition(){
							if(player!=null){
								try{
									return player.getCurrentPosition();
								}catch(Exception x){}
							}
							return 0;
						}
					});
					remoteControlClient.setPlaybackPositionUpdateListener(new RemoteControlClient.OnPlaybackPositionUpdateListener(){
						@Override
						public void onPlaybackPositionUpdate(long newPositionMs){
							if(player!=null){
								try{
									player.seekTo((int)newPositionMs);
									newPositionMs=player.getCurrentPosition();
									remoteControlClient.setPlaybackState(player.isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED, newPositionMs, 1f);
								}catch(Exception x){}
							}
						}
					});
				}
			}
			getCoverForWidgets();
			Log.d("vk", "registered...");
		}catch(Exception x){
			
		}
	}
	
	/**
	 * Undoes registerRemoteControl: media button receiver by reflection, focus abandonment and, on
	 * API 14+, the control client; exceptions are swallowed.
	 */
	public void unregisterRemoteControl(){
		AudioManager m=(AudioManager)getSystemService(AUDIO_SERVICE);
		try{
		    Method method = m.getClass().getMethod(("unregisterMediaButtonEventReceiver"), ComponentName.class);
		    method.invoke(m, new ComponentName(this, MediaButtonReceiver.class));

		    m.abandonAudioFocus(focusListener);
		    haveAudioFocus=false;
			
			if(Build.VERSION.SDK_INT>=14){
				m.unregisterRemoteControlClient(remoteControlClient);
			}
		}catch(Exception x){
			
		}
	}
	
	private void updateRemoteControl(final Bitmap _bmp){
		
	}
	
	/**
	 * Requests the current track's cover; both callbacks ignore a result for a track that is no
	 * longer current, then refresh widgets and set or clear the remote-control artwork. Needs
	 * currentFile set.
	 */
	private void getCoverForWidgets(){
		Log.d("vk", "Before get cover image");
		AlbumArtRetriever.getCoverImage(currentFile.aid, currentFile.oid, 0, new AlbumArtRetriever.ImageLoadCallback(){
			public void notAvailable(final int oid, final int aid){
				Log.w("vk", "Image failed!");
				if(remoteControlClient!=null && oid==currentFile.oid && aid==currentFile.aid){
					remoteControlClient.editMetadata(false)
					.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
					.apply();
				}
			}
			public void onImageLoaded(final Bitmap _bmp, final int oid, final int aid){
				Log.d("vk", "Image loaded");
				if(oid==currentFile.oid && aid==currentFile.aid){
					updateWidgets();
					if(remoteControlClient!=null){
						Log.d("vk", "Before apply");
						remoteControlClient.editMetadata(false)
							.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, _bmp)
							.apply();
						Log.d("vk", "Apply");
					}
				}
			}
		});
	}
	
	/**
	 * Rebuilds the notification for the current file and re-enters foreground under
	 * ID_NOTIFICATION. The three PendingIntents share request code 0 but have distinct actions;
	 * without those, Intent matching ignores extras and all buttons would resolve to one
	 * PendingIntent.
	 */
	private void updateNotification(){
		if(useCustomNotification){
			Intent intent=new Intent(this, AudioPlayerService.class);
			intent.setAction("PlayPauseN");
			intent.putExtra("action", ACTION_PLAY_PAUSE);
			intent.putExtra("from_notify", true);
			PendingIntent pi=PendingIntent.getService(this, 0, intent, 0);
			
			intent=new Intent(this, AudioPlayerService.class);
			intent.setAction("NextN");
			intent.putExtra("action", ACTION_NEXT_TRACK);
			PendingIntent pi2=PendingIntent.getService(this, 0, intent, 0);
			
			intent=new Intent(this, AudioPlayerService.class);
			intent.setAction("PrevN");
			intent.putExtra("action", ACTION_PREV_TRACK);
			PendingIntent pi3=PendingIntent.getService(this, 0, intent, 0);
			
			RemoteViews notifV=new RemoteViews(getPackageName(), R.layout.audio_notification);
			notifV.setTextViewText(R.id.title, currentFile.title);
			notifV.setTextViewText(R.id.content, currentFile.artist);
			notifV.setImageViewResource(R.id.cover, R.drawable.aplayer_cover_placeholder);
			notifV.setImageViewResource(R.id.playpause, isPlaying() ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
			notifV.setOnClickPendingIntent(R.id.playpause, pi);
			notifV.setOnClickPendingIntent(R.id.next, pi2);
			// The platform notification background is looked up by name at runtime; getIdentifier
			// returns 0 when absent, leaving the layout's own background.
			int bg=Resources.getSystem().getIdentifier("notification_bg", "drawable", "android");
			int bgc=Resources.getSystem().getIdentifier("notification_template_icon_bg", "drawable", "android");
			if(bg!=0)
				notifV.setInt(R.id.notification_root, "setBackgroundResource", bg);
			notification.contentView=notifV;
			
			if(Build.VERSION.SDK_INT>=16){
				
				RemoteViews notifVE=new RemoteViews(getPackageName(), R.layout.audio_notification_expanded);
				notifVE.setTextViewText(R.id.title, currentFile.title);
				notifVE.setTextViewText(R.id.content, currentFile.artist);
				notifVE.setImageViewResource(R.id.cover, R.drawable.aplayer_cover_placeholder);
				notifVE.setImageViewResource(R.id.playpause, isPlaying() ? R.drawable.ic_audio_panel_pause : R.drawable.ic_audio_panel_play);
				notifVE.setOnClickPendingIntent(R.id.playpause, pi);
				notifVE.setOnClickPendingIntent(R.id.next, pi2);
				notifVE.setOnClickPendingIntent(R.id.prev, pi3);
				if(bg!=0)
					notifVE.setInt(R.id.notification_root, "setBackgroundResource", bg);
				
				notification.bigContentView=notifVE;
			}
			// The cover arrives asynchronously; it is scaled to Global.scale(130) pixels square on
			// a new thread, then startForeground reposts the notification with it.
			AlbumArtRetriever.getCoverImage(currentFile.aid, currentFile.oid, 0, new AlbumArtRetriever.ImageLoadCallback(){
				public void notAvailable(final int oid, final int aid){}
				public void onImageLoaded(final Bitmap _bmp, final int oid, final int aid){
					if(oid==currentFile.oid && aid==currentFile.aid){
						new Thread(new Runnable(){
							public void run(){
								if(notification!=null && useCustomNotification){
									Bitmap bmp=Bitmap.createScaledBitmap(_bmp, Global.scale(130), Global.scale(130), true);
									notification.contentView.setImageViewBitmap(R.id.cover, bmp);
									if(Build.VERSION.SDK_INT>=16)
										notification.bigContentView.setImageViewBitmap(R.id.cover, bmp);
									startForeground(ID_NOTIFICATION, notification);
								}
							}
						}).start();
					}
				}
			});

		}
		// Runs on both branches, so the service enters foreground even with the plain
		// notification.
		startForeground(ID_NOTIFICATION, notification);
	}
	
	/**
	 * -1 when no file is current; getAid below works the same way.
	 */
	public int getOid(){
		return currentFile!=null ? currentFile.oid : -1;
	}
	
	public int getAid(){
		return currentFile!=null ? currentFile.aid : -1;
	}
	
	/**
	 * Frees any old player, then under the service lock builds a new one. The source is the cached
	 * file read directly if present; else the loopback proxy when caching is on with over 50 MB
	 * free, or the file is cached on a workaround device; else the remote URL when online.
	 * Preparation is asynchronous and onPrepared finishes the start.
	 */
	private void doStartPlayer(){
	    if(player!=null){
	    	try{
	    		player.stop();
	    	}catch(Exception x){}
	        player.release();
	    }
	    synchronized(this){
	    	try{
	    		if(player!=null)
	    			player.release();
		    	Log.d("vk", "player starting");
		    	initing=true;
		    	nBuffered=0;
		    	error=false;
		    	if(AudioCache.isCached(currentFile.oid, currentFile.aid))
		    		AudioCache.checkFileSize(currentFile.url, currentFile.oid, currentFile.aid);
		        player=new MediaPlayer();
		        if(player==null){
		        	Log.e("vk", "Player=null");
		        	return;
		        }
		        // A partial wake lock keeps the CPU running during playback with the screen off.
		        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		        player.setOnBufferingUpdateListener(this);
		        player.setOnCompletionListener(this);
		        player.setOnErrorListener(this);
		        currentIsCached=false;
		        // Without mounted external storage the cache is skipped and the remote URL is
		        // streamed.
		        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
		        	boolean cached=AudioCache.isCached(currentFile.oid, currentFile.aid);
		        	boolean audioCache=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableAudioCache", true);
		        	if(cached)
		        		AlbumArtRetriever.saveCoversFromFile(currentFile.oid, currentFile.aid);
		        	if(cached && !buggyPlayer){
		            	currentIsCached=true;
			            AudioCache.updatePlayTime(currentFile.oid, currentFile.aid);
			            player.setDataSource(new File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/audio/"+currentFile.oid+"_"+currentFile.aid).getAbsolutePath());
		        	}else if((audioCache && getExternalFreeSpace()>MIN_SPACE_TO_CACHE) || (buggyPlayer && cached)){
		        		// When a cached file is served through the proxy, no buffering progress is
		        		// reported.
		        		if(cached)
		        			player.setOnBufferingUpdateListener(null);
		        		// Stream through the local caching proxy
		        		String url=currentFile.url+"___"+currentFile.oid+"___"+currentFile.aid;
			            try{
			            	// The URL, owner id and audio id joined by "___" are Base64-encoded
			            	// (URL-safe, no padding, no wrap) into the proxy path; below API 8 the
			            	// raw string is appended. Reflection avoids referencing Base64
			            	// directly on those releases.
			            	if(Integer.parseInt(android.os.Build.VERSION.SDK)>=8){
			            		Class<?> b64=Class.forName("android.util.Base64");
			            		Method enc=b64.getMethod("encodeToString", byte[].class, int.class);
			            		Object es=enc.invoke(null, url.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			            		player.setDataSource("http://127.0.0.1:"+PROXY_PORT+"/"+es+(buggyPlayer ? ".mp3" : ""));
			            	}else{
			            		player.setDataSource("http://127.0.0.1:"+PROXY_PORT+"/"+url);
			            	}
			            }catch(Exception x){}
		            }else{
		            	// Offline with nothing cached, it returns with the player unprepared and
		            	// initing still true.
		            	if(NetworkStateReceiver.isConnected())
		            		player.setDataSource(currentFile.url);
		            	else return;
		            }
		        }else
		            player.setDataSource(currentFile.url);
	            Log.d("vk", "player preparing");
		        // The listener is set before preparing starts, so a quick prepare can't miss it.
		        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
		        	public void onPrepared(MediaPlayer mp){
		        		try{
			        		// Restores a saved pause position: paused at 83 000 ms, released after
			        		// a minute, then resumed, the new player seeks to 83 000 before
			        		// starting.
			        		if(needSeekTo!=0){
			        			player.seekTo(needSeekTo);
			        			needSeekTo=0;
			        		}
			        		player.setLooping(loop);
			        		// If the user paused during preparation, the player is left prepared
			        		// but not started.
			        		if(!pauseAfterInit)
			        		player.start();
			        		errorRetries=5;
			        		if(view!=null){
				            	AudioPlayerService.this.view.post(new Runnable(){
				            		public void run(){
				            			synchronized(AudioPlayerService.this){
						            		try{
						            			view.displayInfo(currentFile);
						            			view.setPlaying(player.isPlaying());
						            		}catch(Exception x){}
				            			}
				            		}
				            	});
				            }
			        		initing=false;
			        		Log.d("vk", "player started");
			        		// Playback is active again, so pending release and service-stop timers
			        		// are cancelled.
			        		if(playerStopTimer!=null){
			        			try{
			        				playerStopTimer.cancel();
			        			}catch(Exception x){}
			        		}
			        		playerStopTimer=null;
			        		if(serviceStopTimer!=null){
			        			try{
			        				serviceStopTimer.cancel();
			        			}catch(Exception x){}
			        		}
			        		serviceStopTimer=null;
			        		if(!pauseAfterInit)
			        			broadcastPlayStateChanged(true);
			        		startUpdatingProgress();
			        		pauseAfterInit=false;
		        		}catch(Exception x){}
		            }
		        });
		        // Returns immediately; any exception from setup or setDataSource is only logged.
		        player.prepareAsync();
	    	}catch(Exception x){
	    		Log.w("vk", x);
	    	}

	    }
	}
	
	/**
	 * Cleared by a headset unplug during a call so the call's end does not resume; reset to true
	 * on each audio-focus gain.
	 */
	private boolean startAfterCall=true;
	
	/**
	 * Starts the player activity in a new task unless a visible player view is registered.
	 */
	public void showPlayer(boolean anim, boolean customNotif){
		if(view==null || view.getVisibility()==View.GONE){
			Intent intent=new Intent(getApplicationContext(), AudioPlayerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			intent.putExtra("class", "AudioPlayerFragment");
			intent.putExtra("args", new Bundle());
			intent.putExtra("overlaybar", true);
			startActivity(intent);
		}
	}
	
	public void togglePlayPause(){
		togglePlayPause(true);
	}
	
	private boolean error=false;
	
	/**
	 * Handles the cases in order. A missing URL with no cache restarts through playNewFile, and a
	 * tap while preparing flips pauseAfterInit. A released player is rebuilt and resumes at
	 * needSeekTo; otherwise it pauses or resumes. updateNotif false keeps the notification on
	 * pause.
	 */
	public void togglePlayPause(boolean updateNotif){
		if(currentFile==null) return;
		if(currentFile.url==null && !isPlaying() && !AudioCache.isCached(currentFile.oid, currentFile.aid)){
	    	playNewFile(currentFile);
			return;
		}
		if(initing){
			// Flipping means two taps during preparation cancel out; listeners and the view see
			// the intended state.
			pauseAfterInit=!pauseAfterInit;
			broadcastPlayStateChanged(!pauseAfterInit);
			if(view!=null)
				view.setPlaying(!pauseAfterInit);
			updateWidgets();
			return;
	    }
		// The player was released by the one-minute timer: rebuild it; onPrepared seeks to
		// needSeekTo.
		if(player==null){
			if(serviceStopTimer!=null){
				try{
					serviceStopTimer.cancel();
				}catch(Exception x){}
			}
			serviceStopTimer=null;
			doStartPlayer();
			updateNotification();
			return;
		}
		try{
			if(player.isPlaying()){
				player.pause();
				// Saved so a player rebuilt after release resumes at this position.
				needSeekTo=player.getCurrentPosition();
				if(updateNotif)
					stopForeground(true);
				else
					updateNotification();
				if(playerStopTimer!=null){
					try{
						playerStopTimer.cancel();
					}catch(Exception x){}
				}
				// A pause arms both timers: player release after one minute, service stop after
				// thirty.
				playerStopTimer=new Timer();
				playerStopTimer.schedule(new ReleasePlayerRunnable(), PLAYER_RELEASE_DELAY);
				if(serviceStopTimer!=null){
						try{
							serviceStopTimer.cancel();
						}catch(Exception x){}
					}
				serviceStopTimer=new Timer();
				serviceStopTimer.schedule(new StopServiceRunnable(), SERVICE_STOP_DELAY);
				broadcastPlayStateChanged(false);
			}else{
				if(playerStopTimer!=null){
					try{
						playerStopTimer.cancel();
					}catch(Exception x){}
				}
				playerStopTimer=null;
				if(serviceStopTimer!=null){
						try{
							serviceStopTimer.cancel();
						}catch(Exception x){}
					}
				serviceStopTimer=null;
				pausedBySystem=false;
				player.start();
				updateNotification();
				broadcastPlayStateChanged(true);
				// A resume without audio focus re-registers to regain focus and the remote
				// control.
				if(!haveAudioFocus)
					registerRemoteControl();
			}
			if(view!=null)
				view.setPlaying(player.isPlaying());
			updateWidgets();
		}catch(Exception x){}
	}
	
	/**
	 * percent is on a 0–1000 scale: with a 200 000 ms track, 500 gives 200 × 500 = 100 000 ms, the
	 * midpoint.
	 */
	public void seek(int percent){
		if(player!=null)
			try{
				player.seekTo((int)((player.getDuration()/1000f)*percent));
			}catch(Exception x){}
	}
	
	/**
	 * An error always reads as not playing. While preparing with no player it reads as playing
	 * unless a pause was requested; with a player, preparing alone counts as playing. If isPlaying
	 * throws, the initing value is returned.
	 */
	public boolean isPlaying(){
		if(error) return false;
		if(player==null)
			return initing && !pauseAfterInit;
		try{
			return initing || player.isPlaying();
		}catch(Exception x){
			return initing;
		}
	}
	
	public boolean isEnoughSpaceToCache(){
		return getExternalFreeSpace()>MIN_SPACE_TO_CACHE;
	}
	
	/**
	 * Free bytes are available blocks times block size, widened to long first: 100 000 blocks ×
	 * 4096 gives 409 600 000.
	 */
	private long getExternalFreeSpace(){
		StatFs stat=new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		return (long)stat.getAvailableBlocks()*stat.getBlockSize();
	}

	public AudioFile getCurrentFile(){
		return currentFile;
	}
	
	/**
	 * Expects pos below the playlist size; a negative pos maps to the last item.
	 */
	public void jumpToTrack(int pos){
		if(currentPlaylist==null) return;
		playlistPosition=pos;
		if(playlistPosition<0) playlistPosition=currentPlaylist.size()-1;
		AudioFile file=random && statusUserID==0 ? randomPlaylist.get(playlistPosition) : currentPlaylist.get(playlistPosition);
		playNewFile(file);
	}
	
	/**
	 * Rejects a file whose owner and audio ids already appear; when shuffled it is also appended
	 * to the shuffled list. Needs a non-null playlist.
	 */
	public boolean enqueue(AudioFile file){
		for(AudioFile f:currentPlaylist){
			if(f.oid==file.oid && f.aid==file.aid)
				return false;
		}
		currentPlaylist.add(file);
		if(random)
			randomPlaylist.add(file);
		if(view!=null)
			view.setNumber(playlistPosition+1, currentPlaylist.size());
		return true;
	}
	
	public boolean isViewShown(){
		return view!=null && view.getVisibility()!=View.GONE;
	}
	
	/**
	 * Resets the seek, ends the old file's cache playback, then makes the new file current and
	 * registers remote control. A low-priority thread updates the broadcast after 2 s if the file
	 * is still current. It resets the view, marks initing, updates the notification and reports
	 * STATE_INITING, then a worker thread fetches the URL if needed and starts the player.
	 */
	private void playNewFile(final AudioFile file){
		needSeekTo=0;
	    Log.d("vk", "New file "+file);
	    if(file==null)
	        return;
	    if(currentFile!=null) {
	    	AudioCache.endPlayback(currentFile.oid, currentFile.aid);
	    	broadcastPlayStateChanged(false);
	    }
	    currentFile=file;
	    registerRemoteControl();
	    broadcastPlayStateChanged(false);
	    Thread t=new Thread(new Runnable(){
	    	public void run(){
	    		try{
	    			Thread.sleep(2000);
	    		}catch(Exception x){}
	    		if(currentFile!=null && file.oid==currentFile.oid && file.aid==currentFile.aid)
	    			updateBroadcast();
	    	}
	    });
	    t.setPriority(1);
	    t.start();
	    // Attach views are dropped on every track change and must register again for the new file.
	    attachViews.clear();
	    if(view!=null)
	    	view.post(new Runnable(){
	    		public void run(){
	    			try{
	    				view.setProgress(0, "0:00");
	    				view.setBuffered(0);
	    				view.displayInfo(file);
	    				if(currentPlaylist!=null)
	    					view.setNumber(playlistPosition+1, currentPlaylist.size());
	    			}catch(Exception x){}
	    		}
	    	});
	    initing=true;
	    notification.setLatestEventInfo(this, file.artist, file.title, notificationContentIntent);
	    updateNotification();
	    for(AttachViewCallback cb:attachCallbacks)
	    	cb.onPlayStateChanged(currentFile.oid, currentFile.aid, STATE_INITING);
	    new Thread(new Runnable(){
	    	public void run(){
	    		pauseAfterInit=false;
	    		// A file with no URL and no cache copy gets it from an "execute" API request run
	    		// synchronously on this worker thread.
	    		if(currentFile.url==null && !AudioCache.isCached(currentFile.oid, currentFile.aid)){
			    	APIRequest req=new APIRequest("execute");
			    	req.param("code", "return API.audio.getById({\"audios\":\"" + currentFile.oid + "_" + currentFile.aid + "\"})[0].url;");
			    	req.handler(new APIRequest.APIHandler(){
						public void success(JSONObject r){
							try{
								currentFile.url=r.getString("response");
								doStartPlayer();
							}catch(Exception x){}
						}
						public void fail(int ecode, String emsg){
							Log.w("vk", "error getting file url "+ecode+" "+emsg);
							// A failed URL lookup is treated as an IO error on an uncached file,
							// which stops playback; like the player's own errors, on the main thread.
							new Handler(Looper.getMainLooper()).post(new Runnable(){
								public void run(){
									onError(null, 1, MediaPlayer.MEDIA_ERROR_IO);
								}
							});
						}
			    	}).execSync();
	    		}else{
	    			doStartPlayer();
	    		}
	    	}
	    }).start();
	    updateWidgets();
	}
	
	/**
	 * Requires 0 ≤ position < playlist length. When shuffled, the chosen track is moved to the
	 * same index in the shuffled list, so for position 2 both lists hold playlist[2] at index 2
	 * and the rest is random.
	 */
	private void playNewPlaylist(AudioFile[] playlist, int position){
		if(currentPlaylist==null)
			currentPlaylist=new ArrayList<AudioFile>();
		currentPlaylist.clear();
		currentPlaylist.addAll(Arrays.asList(playlist));
		if(random){
			randomPlaylist.clear();
			randomPlaylist.addAll(currentPlaylist);
			Collections.shuffle(randomPlaylist);
			randomPlaylist.remove(playlist[position]);
			randomPlaylist.add(position, playlist[position]);
		}
		playlistPosition=position;
		playNewFile(playlist[position]);
	}
	
	public void setVolume(float vol){
		if(player!=null)
			try{
				player.setVolume(vol, vol);
			}catch(Exception x){}
	}
	
	public void setVolume(float left, float right){
		if(player!=null)
			try{
				player.setVolume(left, right);
			}catch(Exception x){}
	}
	
	/**
	 * Sends the current track to the stored broadcast targets; nothing is sent when there are
	 * none.
	 */
	public void updateBroadcast(){
		ArrayList<Integer> ids=getBroadcastTargets();
		if(ids.size()!=0)
			new AudioSetBroadcast(currentFile, ids).exec();
	}
	
	/**
	 * Progress values are on a 0–1000 scale.
	 */
	public static interface ProgressCallback{
		public void onPlayProgressChanged(int oid, int aid, int progress);
		public void onBufferProgressChanged(int oid, int aid, int progress);
	}
	
	public static interface AttachViewCallback{
		public void onPlayStateChanged(int oid, int aid, int state);
	}
	
	/**
	 * Runs on the Timer thread, reading position and duration, posting text and progress to the
	 * view's thread, and copying callbacks under lock before calling them. While preparing it
	 * reports 0:00 and 0.
	 */
	private class UpdateProgressTimerTask extends TimerTask{
		public void run(){
			if(player!=null && (view!=null || progressCallbacks.size()>0)){
				float prg=0f;
				int seconds=0;
				if(!initing){
					try{
						seconds=player.getCurrentPosition()/1000;
						prg=(float)player.getCurrentPosition()/(float)player.getDuration();
					}catch(Exception x){}
				}
				if(view!=null){
					// Seconds become "m:ss", e.g. 125 gives "2:05".
					final String sv=String.format("%d:%02d", seconds/60, seconds%60);
					final float _p=prg;
					view.post(new Runnable(){
						public void run(){
							if(view!=null)
								view.setProgress((int)(_p*1000), sv);
						}
					});
				}
				if(currentFile!=null){
					ArrayList<ProgressCallback> cbs;
					synchronized(progressCallbacks){
						cbs=new ArrayList<ProgressCallback>(progressCallbacks);
					}
					for(ProgressCallback c:cbs)
						c.onPlayProgressChanged(currentFile.oid, currentFile.aid, (int)(prg*1000));
				}
			}
		}
	};
	
	/**
	 * Fires thirty minutes after a pause unless cancelled by resuming or a new start.
	 */
	private class StopServiceRunnable extends TimerTask{
		public void run(){
			stopSelf();
			serviceStopTimer=null;
		}
	};
	/**
	 * Fires a minute after a pause and frees the player; togglePlayPause or onPrepared paths
	 * rebuild it later.
	 */
	private class ReleasePlayerRunnable extends TimerTask{
		public void run(){
			if(player!=null){
				try{
					player.stop();
					player.release();
					player=null;
					playerStopTimer=null;
					Log.d("vk", "Player released.");
				}catch(Exception x){}
			}
		}
	};
	
	/**
	 * Copies the shuffled order whenever random is on, regardless of statusUserID.
	 */
	public void getPlaylist(List<AudioFile> dest){
		if(random)
			dest.addAll(randomPlaylist);
		else
			dest.addAll(currentPlaylist);
	}
	
	public int getPlaylistPosition(){
		return playlistPosition;
	}
	
	/**
	 * Reports 1 in single-file mode, where there is no playlist.
	 */
	public int getPlaylistLength(){
		return currentPlaylist!=null ? currentPlaylist.size() : 1;
	}
	
	public AudioFile getPlaylistItem(int pos){
		if(currentPlaylist==null) return null;
		return random && statusUserID==0 ? randomPlaylist.get(pos) : currentPlaylist.get(pos);
	}
	
	/**
	 * Steps back, wrapping from the first item to the last; needs at least two items.
	 */
	public void prevTrack(){
		if(currentPlaylist!=null && currentPlaylist.size()>1){
			playlistPosition--;
			if(playlistPosition<0)
				playlistPosition=currentPlaylist.size()-1;
			AudioFile file=random && statusUserID==0 ? randomPlaylist.get(playlistPosition) : currentPlaylist.get(playlistPosition);
			playNewFile(file);
		}
	}
	
	/**
	 * Normally advances with wrap to 0. In status mode it asks the server for the user's current
	 * status audio, appends it and plays it as the last item; nothing happens if the status has no
	 * audio or the request fails.
	 */
	public void nextTrack(){
		if(currentPlaylist!=null && currentPlaylist.size()>1){
			if(statusUserID==0){
				playlistPosition++;
				if(playlistPosition>=currentPlaylist.size())
					playlistPosition=0;
				AudioFile file=random ? randomPlaylist.get(playlistPosition) : currentPlaylist.get(playlistPosition);
				playNewFile(file);
			}else{
				new APIRequest("status.get")
					.param("user_id", statusUserID)
					.handler(new APIRequest.APIHandler(){
						public void success(JSONObject r){
							try{
								JSONObject audio=r.getJSONObject("response").optJSONObject("audio");
								if(audio!=null){
									AudioFile f=new AudioFile(audio);
									currentPlaylist.add(f);
									playNewFile(currentPlaylist.get(playlistPosition=currentPlaylist.size()-1));
								}
							}catch(Exception x){
								Log.w("vk", x);
								return;
							}
						}
						public void fail(int ecode, String emsg){}
					}).exec();
			}
		}
	}
	
	public boolean isRandom(){
	return random;
	}
	
	public boolean isLoop(){
	return loop;
	}
	
	/**
	 * Reshuffles while keeping the current file at the current index: at position 3,
	 * randomPlaylist[3] is currentFile, so next/prev continue from it. Turning shuffle off leaves
	 * randomPlaylist unchanged.
	 */
	public void setRandom(boolean val){
		random=val;
		if(val && currentPlaylist!=null){
			randomPlaylist.clear();
			randomPlaylist.addAll(currentPlaylist);
			Collections.shuffle(randomPlaylist);
			randomPlaylist.remove(currentFile); // old current file should be removed
			if(playlistPosition>=0)
				randomPlaylist.add(playlistPosition, currentFile);
		}
		updateWidgets();
	}
	
	public void setLoop(boolean val){
		loop=val;
		if(player!=null)
		try{
			player.setLooping(val);
		}catch(Exception x){}
		updateWidgets();
	}
	
	/**
	 * Refreshes each widget type only when instances of it exist.
	 */
	private void updateWidgets(){
		AppWidgetManager mgr=AppWidgetManager.getInstance(this);
		int[] ids;
		ids=mgr.getAppWidgetIds(new ComponentName(this, PlayerWidget.class));
		if(ids!=null && ids.length>0)
			PlayerWidget.update(this, mgr);
		ids=mgr.getAppWidgetIds(new ComponentName(this, PlayerBigWidget.class));
		if(ids!=null && ids.length>0)
			PlayerBigWidget.update(this, mgr);
	}
	
	/**
	 * Only acts on the current user's own file in a playlist. A one-item playlist stops and clears
	 * everything and returns true; otherwise the file is removed and the track that moved into its
	 * index (or index 0 past the end) plays, returning false.
	 */
	public boolean removeCurrentFile(){
		if(currentFile.oid!=Global.uid) return false;
		if(currentPlaylist==null) return false;
		AudioFile[] newList=new AudioFile[currentPlaylist.size()-1];
		if(newList.length==0){
			try{
				stopForeground(true);
				for(AudioAttachView v:attachViews)
					v.setPlaying(false);
				if(player!=null)
					player.release();
				player=null;
				currentFile=null;
				currentPlaylist=null;
				updateWidgets();
			}catch(Exception x){}
			return true;
		}else{
			currentPlaylist.remove(currentFile);
			if(playlistPosition>=currentPlaylist.size())
				playlistPosition=0;
			playNewFile(currentPlaylist.get(playlistPosition));
			return false;
		}
	}
	
	public boolean isBroadcast(){
		return getBroadcastTargets().size()>0;
	}
	
	/**
	 * Splits the comma-separated "audio_broadcast" preference into ids, skipping entries that are
	 * not integers.
	 */
	public ArrayList<Integer> getBroadcastTargets(){
		SharedPreferences prefs=getSharedPreferences((String)null, MODE_PRIVATE);
		ArrayList<Integer> ids=new ArrayList<Integer>();
		String idsr[]=prefs.getString("audio_broadcast", "").split(",");
		for(String _id:idsr){
			try{
				ids.add(Integer.parseInt(_id));
			}catch(Exception x){}
		}
		return ids;
	}
	
	/**
	 * Compares new ids with stored ones: stored [1,2] and new [2,3] enable [3] and disable [1].
	 * The new list is saved, enabled targets get the current file and disabled ones get null.
	 */
	public void setBroadcast(ArrayList<Integer> ids){
		if(currentFile==null)
			return;
		ArrayList<Integer> pids=getBroadcastTargets();
		ArrayList<Integer> enable=new ArrayList<Integer>();
		ArrayList<Integer> disable=new ArrayList<Integer>();
		for(int id:ids){
			if(!pids.contains(id)) enable.add(id);
		}
		for(int id:pids){
			if(!ids.contains(id)) disable.add(id);
		}
		Log.i("vk", "Set broadcast: enable="+enable+", disable="+disable);
		SharedPreferences prefs=getSharedPreferences((String)null, MODE_PRIVATE);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString("audio_broadcast", TextUtils.join(",", ids));
		editor.commit();
		if(enable.size()>0)
			new AudioSetBroadcast(currentFile, enable).exec();
		if(disable.size()>0)
			new AudioSetBroadcast(null, disable).exec();
	}

	/**
	 * Switches to single-file mode without starting playback.
	 */
	public void setCurrentFile(AudioFile file){
		currentFile=file;
		currentPlaylist=null;
	}

	/**
	 * The first call saves the original ids in oldOid/oldAid; later calls keep them, so
	 * resetCurrentFileIDs restores the very first ids. oldAid 0 means nothing is saved.
	 */
	public void setCurrentFileIDs(int oid, int aid){
		Log.d("vk", "Set current file ids "+oid+"_"+aid);
		if(currentFile.oldAid==0){
			currentFile.oldAid=currentFile.aid;
			currentFile.oldOid=currentFile.oid;
			Log.d("vk", "Saved old ids "+currentFile.oldOid+"_"+currentFile.oldAid);
		}
		currentFile.oid=oid;
		currentFile.aid=aid;
	}
	
	public void resetCurrentFileIDs(){
		if(currentFile.oldAid!=0){
			currentFile.aid=currentFile.oldAid;
			currentFile.oid=currentFile.oldOid;
			currentFile.oldOid=currentFile.oldAid=0;
			Log.d("vk", "Reset file id to "+currentFile.oid+"_"+currentFile.aid);
		}
	}
	
	/**
	 * Raises volume from 0.01 to 1.0 in 100 steps of 20 ms, about two seconds; stops early if
	 * setVolume throws.
	 */
	public void fadeIn(){
		new Thread(new Runnable(){
			public void run(){
				for(int i=1;i<=100;i++){
					try{
						float v=i/100f;
						player.setVolume(v, v);					
						try{
							Thread.sleep(20);
						}catch(Exception x){}
					}catch(Exception x){break;}
				}
			}
		}).start();
	}
	
	/**
	 * Raises volume from startVol to 1.0 in 50 steps of 10 ms: from 0.2 the first step is 0.216
	 * and the last 1.0.
	 */
	public void fadeIn(final float startVol){
		new Thread(new Runnable(){
			public void run(){
				for(int i=1;i<=50;i++){
					try{
						float v=startVol+((i/50f)*(1f-startVol));
						player.setVolume(v, v);					
						try{
							Thread.sleep(10);
						}catch(Exception x){}
					}catch(Exception x){break;};
				}
			}
		}).start();
	}
	
	/**
	 * Lowers volume in 50 steps of 10 ms using endVol + i/50 × (1 − endVol): with 0.2 it goes from
	 * 1.0 down to 0.216 at i = 1.
	 */
	public void fadeOut(final float endVol){
		new Thread(new Runnable(){
			public void run(){
				for(int i=50;i>=1;i--){
					try{
						float v=endVol+((i/50f)*(1f-endVol));
						player.setVolume(v, v);					
						try{
							Thread.sleep(10);
						}catch(Exception x){}
					}catch(Exception x){break;};
				}
			}
		}).start();
	}
	
	/**
	 * A non-idle state (ringing or off-hook) pauses a playing track once; the return to idle
	 * resumes it with a two-second fade-in unless startAfterCall was cleared.
	 */
	private class CallStateReceiver extends PhoneStateListener{
		public void onCallStateChanged(int state, String incomingNumber){
			if(!pausedByCall && state!=TelephonyManager.CALL_STATE_IDLE){
				if(isPlaying() && player!=null){
					pausedByCall=true;
					if(player!=null && isPlaying()){
						togglePlayPause();
					}
				}
			}
			if(pausedByCall && state==TelephonyManager.CALL_STATE_IDLE){
				pausedByCall=false;
				if(startAfterCall && !isPlaying()){
					togglePlayPause();
					fadeIn();
				}
			}
		}
	}
	
}
