/*
 * init() picks the engine by URL suffix, and both engines report through the one
 * PlayerStateListener. The picture goes either to a Surface made from a TextureView or to a
 * SurfaceHolder, reattached and detached as those surfaces come and go. The flag prepared gates
 * play, pause and seek until the engine reports ready. The flag released, set by stopAndRelease,
 * stops position polling, posted errors and surface reattachment. Callers construct the wrapper,
 * set the listener, call init, wait for onPlayerReady, then play, and end with stopAndRelease.
 */
package com.syvitix.android.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.syvitix.android.Log;

/**
 * One interface over two engines: android.media.MediaPlayer for mp4 and other formats the OS
 * plays, NativeVideoPlayer for .flv (it only draws into a SurfaceHolder). Callbacks are never
 * delivered inside init(), because the listener may be set after it.
 */
public class PlayerWrapper {
	private Context context;
	private TextureView texView;
	private SurfaceHolder holder;
	/**
	 * This is null whenever the texture is absent; it is rebuilt each time the texture becomes
	 * available and released when the texture is destroyed.
	 */
	private Surface surface;
	private MediaPlayer mp;
	private NativeVideoPlayer nativePlayer;
	private String url;
	private PlayerStateListener listener;
	/**
	 * Bound to the main looper, so position polling and posted errors reach the listener on the UI
	 * thread.
	 */
	private Handler handler=new Handler(Looper.getMainLooper());
	private boolean prepared, released;
	/**
	 * Reschedules itself every second and reports whole seconds, so 12,750 ms is reported as 12.
	 * It reports only while playing and stops for good once released or with no MediaPlayer. The
	 * native engine reports positions itself.
	 */
	private Runnable positionUpdater=new Runnable(){
		@Override
		public void run(){
			if(mp==null || released)
				return;
			if(mp.isPlaying() && listener!=null)
				listener.onUpdatePlaybackPosition(mp.getCurrentPosition()/1000);
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * onEndOfBuffer fires when MediaPlayer starts buffering, and onPlaybackResumed when that
	 * buffering ends.
	 */
	public interface PlayerStateListener{
		public void onPlayerReady(int width, int height);
		public void onUpdatePlaybackPosition(int sec);
		public void onPlaybackCompleted();
		/** -1 network, 0 OS or unsupported, 1 decoding */
		public void onError(int type);
		public void onUpdateBuffered(int percent);
		public void onEndOfBuffer();
		public void onPlaybackResumed();
	}

	public PlayerWrapper(Context context, TextureView texView){
		this.context=context;
		this.texView=texView;
		texView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h){
				// If init ran before the texture existed, the MediaPlayer gets its surface here.
				surface=new Surface(st);
				if(mp!=null && !released)
					mp.setSurface(surface);
			}
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h){}
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture st){
				if(mp!=null && !released)
					mp.setSurface(null);
				if(surface!=null)
					surface.release();
				surface=null;
				// Returning true lets the TextureView release the SurfaceTexture itself.
				return true;
			}
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture st){}
		});
		// Covers a texture that was already available before the listener was set.
		if(texView.isAvailable())
			surface=new Surface(texView.getSurfaceTexture());
	}

	/**
	 * The holder serves both engines: MediaPlayer through setDisplay, and the native player
	 * through setSurfaceHolder.
	 */
	public PlayerWrapper(Context context, SurfaceHolder holder){
		this.context=context;
		this.holder=holder;
		holder.addCallback(new SurfaceHolder.Callback(){
			@Override
			public void surfaceCreated(SurfaceHolder h){
				if(mp!=null && !released)
					mp.setDisplay(h);
			}
			@Override
			public void surfaceChanged(SurfaceHolder h, int format, int w, int hh){}
			@Override
			public void surfaceDestroyed(SurfaceHolder h){
				if(mp!=null && !released)
					mp.setDisplay(null);
			}
		});
	}

	public void setListener(PlayerStateListener l){
		listener=l;
	}

	public String getDataSource(){
		return url;
	}

	/** True for the MediaPlayer engine, which loses its picture when its surface goes away. */
	public boolean isHardwareAccelerated(){
		return mp!=null;
	}

	public void init(String url){
		this.url=url;
		// The suffix check is case-sensitive: "clip.FLV" or "clip.flv?x=1" goes to MediaPlayer.
		if(url.endsWith(".flv")){
			initNative();
			return;
		}
		mp=new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer p){
				prepared=true;
				if(listener!=null)
					listener.onPlayerReady(p.getVideoWidth(), p.getVideoHeight());
				// Position polling starts one second after the player is ready, and only for
				// MediaPlayer.
				handler.postDelayed(positionUpdater, 1000);
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer p){
				if(listener!=null)
					listener.onPlaybackCompleted();
			}
		});
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){
			@Override
			public void onBufferingUpdate(MediaPlayer p, int percent){
				if(listener!=null)
					listener.onUpdateBuffered(percent);
			}
		});
		mp.setOnInfoListener(new MediaPlayer.OnInfoListener(){
			@Override
			public boolean onInfo(MediaPlayer p, int what, int extra){
				if(listener==null)
					return false;
				if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START)
					listener.onEndOfBuffer();
				else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END)
					listener.onPlaybackResumed();
				// Returning false leaves the info unhandled, so MediaPlayer's own handling still
				// applies.
				return false;
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer p, int what, int extra){
				Log.w("vk", "MediaPlayer error "+what+", "+extra);
				if(listener!=null){
					// The extra code is checked first. For example, what UNKNOWN with extra IO
					// gives -1, extra UNSUPPORTED gives 0, and an unrecognised pair gives 1.
					if(extra==MediaPlayer.MEDIA_ERROR_IO || extra==MediaPlayer.MEDIA_ERROR_TIMED_OUT)
						listener.onError(-1);
					else if(extra==MediaPlayer.MEDIA_ERROR_UNSUPPORTED || what==MediaPlayer.MEDIA_ERROR_SERVER_DIED)
						listener.onError(0);
					else
						listener.onError(1);
				}
				// Returning true marks the error handled, so MediaPlayer does not call the
				// completion listener as well.
				return true;
			}
		});
		try{
			// The TextureView surface wins; the holder is used only if its surface is already
			// valid, otherwise surfaceCreated attaches it later.
			if(surface!=null)
				mp.setSurface(surface);
			else if(holder!=null && holder.getSurface()!=null && holder.getSurface().isValid())
				mp.setDisplay(holder);
			mp.setDataSource(url);
			mp.prepareAsync();
		}catch(Exception x){
			Log.w("vk", x);
			// Any failure in setup, including a bad URL, is reported as a network error.
			postError(-1);
		}
	}

	private void initNative(){
		try{
			nativePlayer=new NativeVideoPlayer(context);
		}catch(Throwable x){
			// The codec libraries are not on this device
			Log.w("vk", x);
			// A player that cannot be constructed is reported as a decoding error.
			postError(1);
			return;
		}
		nativePlayer.setSurfaceHolder(holder);
		nativePlayer.setDataSource(url);
		nativePlayer.callback=new NativeVideoPlayer.Callback(){
			@Override
			public void nativePlayerReady(int w, int h){
				prepared=true;
				if(listener!=null)
					listener.onPlayerReady(w, h);
			}
			@Override
			public void nativePlayerPositionUpdate(int position){
				if(listener!=null)
					listener.onUpdatePlaybackPosition(position);
			}
			@Override
			public void nativePlayerCompleted(){
				// Completion is the only native event suppressed after release.
				if(listener!=null && !released)
					listener.onPlaybackCompleted();
			}
			@Override
			public void nativePlayerError(int error){
				if(listener!=null)
					listener.onError(error);
			}
			@Override
			public void nativePlayerBufferingUpdate(int progress){
				if(listener!=null)
					listener.onUpdateBuffered(progress);
			}
		};
		// The native engine has no separate prepare step: it reports ready once it has decoded the
		// stream format, and play() then only resumes it.
		nativePlayer.start();
	}

	/**
	 * The released check runs when the runnable executes, so an error queued just before
	 * stopAndRelease is dropped.
	 */
	private void postError(final int type){
		handler.post(new Runnable(){
			@Override
			public void run(){
				if(listener!=null && !released)
					listener.onError(type);
			}
		});
	}

	public void play(){
		try{
			// Calls made before the engine is ready do nothing, and engine exceptions are only
			// logged.
			if(mp!=null && prepared)
				mp.start();
			if(nativePlayer!=null && prepared)
				nativePlayer.resume();
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	public void pause(){
		try{
			if(mp!=null && prepared)
				mp.pause();
			if(nativePlayer!=null && prepared)
				nativePlayer.pause();
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	public void seek(int sec){
		try{
			// Takes seconds: MediaPlayer gets milliseconds (90 becomes 90000), while the native
			// player takes seconds as given.
			if(mp!=null && prepared)
				mp.seekTo(sec*1000);
			if(nativePlayer!=null && prepared)
				nativePlayer.seek(sec);
		}catch(Exception x){
			Log.w("vk", x);
		}
	}

	public void stopAndRelease(){
		// The flag is set first so that callbacks and queued runnables already see the wrapper as
		// finished.
		released=true;
		handler.removeCallbacks(positionUpdater);
		try{
			if(mp!=null){
				// stop() is tried only after preparation, since stopping an unprepared MediaPlayer
				// throws IllegalStateException; release() runs either way.
				if(prepared){
					try{
						mp.stop();
					}catch(IllegalStateException x){
						Log.w("vk", x);
					}
				}
				mp.release();
			}
			if(nativePlayer!=null)
				nativePlayer.stop();
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
}
