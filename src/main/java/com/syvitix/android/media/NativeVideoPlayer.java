/*
 * Plays a media URL through native JNI methods, using Java threads for download, audio output,
 * frame drawing and position reporting. start runs run on a new thread, which opens the HTTP input
 * and then blocks in doPlay, while a download thread streams the response into the native input
 * buffer and reports progress. initFormat starts the render thread, the once-a-second fps timer
 * and an audio thread that drains a ring buffer (filled by writeAudio) into an AudioTrack, then
 * reports ready. frameLock and the AudioTrack's monitor wake the render and audio threads, and
 * bufferLock coordinates seekHTTP with the download thread. When doPlay returns, isCompleted is
 * set and both waiting threads are woken so their loops end.
 */
package com.syvitix.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.syvitix.android.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.TimerTask;

public class NativeVideoPlayer implements Runnable {
	private URLConnection conn;
	private AudioTrack audioTrack;
	private SurfaceHolder holder;
	private String file;
	private Context context;
	private int w, h;
	private boolean useGL=false;
	private Bitmap bmp;
	private int fps;
	/**
	 * Counts frames drawn since the last timer tick; fpsTimerTask moves the count into fps each
	 * second.
	 */
	private int tfps;
	/**
	 * Audio ring buffer: writeAudio advances bufWritePos, the audio thread advances bufReadPos,
	 * and both wrap to 0.
	 */
	private byte[] buffer;
	private int bufWritePos;
	private int bufReadPos;
	/**
	 * Pending-byte threshold for waking the audio thread; it keeps the 1.5x value even when that
	 * value was not positive and the 2048 fallback was used.
	 */
	private int minAudioBufferSize=0;
	/**
	 * Polled by the download loop so that seekHTTP can end the current download.
	 */
	private boolean needStopBuffering=false;
	/**
	 * Byte offset where the current download starts; it is sent as a Range header.
	 */
	private int bufferingOffset=0;
	/**
	 * Total length in bytes, read only while it is still 0, so reconnections with a Range header
	 * keep the first response's value.
	 */
	private int len;
	private float audioDelay=0f;
	private long lastDelayUpdate=0;
	private boolean mono;
	private boolean buffering=false;
	/**
	 * Bytes received since bufferingOffset.
	 */
	private int bufsize;
	private boolean inputReady=false;
	private java.util.Timer fpsTimer;
	private TimerTask fpsTimerTask=new TimerTask(){
		@Override
		public void run(){
			fps=tfps;
			tfps=0;
		}
	};
	
	private boolean isCompleted=false;
	private Object frameLock;
	/**
	 * Guards inputReady and buffering handoffs between seekHTTP and the download thread.
	 */
	private Object bufferLock;
	
	public native void stop();
	public native void seek(int ts);
	public native boolean isPlaying();
	public native double getPosition();
	private native void renderToBuffer(IntBuffer buf, int cp);
	private native void setContentLength(int len);
	private native void surfaceResized(int _w, int _h);
	private native void initInputBuffer(int size);
	private native void writeInput(byte[] buf, int sz);
	private native void nativePause();
	private native void nativeResume();
	public native void setDelay(int delay);
	private native void doPlay(String url, int color_pref, boolean use_setpix);
	
	/**
	 * Errors are reported as 1 for audio or rendering setup failures and -1 for network input
	 * failures.
	 */
	public interface Callback{
		void nativePlayerReady(int w, int h);
		void nativePlayerPositionUpdate(int position);
		void nativePlayerCompleted();
		void nativePlayerError(int error);
		void nativePlayerBufferingUpdate(int progress);
	}
	
	public Callback callback;
	
	
	static{
		// Runs once at class initialization, so both libraries are loaded before any native method
		// here can be called.
		System.loadLibrary("ffmpeg");
		System.loadLibrary("vkplayer");
	}
	
	public NativeVideoPlayer(Context context){
		this.context=context;
		frameLock=new Object();
		bufferLock=new Object();
	}
	
	public boolean isCompleted(){
		return isCompleted;
	}
	
	/**
	 * Wakes the render thread for one frame; if that thread is not waiting at that moment, the
	 * notify has no effect.
	 */
	private void frameReady(){
		synchronized (frameLock) {
			frameLock.notify();
		}
	}
	
	private void initFormat(int sampleRate, int channels, int w, int h){
		Log.d("VK_FFPlayer", "initaudio "+sampleRate);
		this.w=w;
		this.h=h;

		startRenderThread();
		fpsTimer=new java.util.Timer(true);
		fpsTimer.schedule(fpsTimerTask, 1000, 1000);
		
		// The chunk size is 1.5x the AudioTrack minimum, so 8192 becomes 12288, and the ring below
		// holds 50 chunks (614400 bytes).
		int bufSize=(int)((float)AudioTrack.getMinBufferSize(sampleRate, channels==2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)*1.5f);
		minAudioBufferSize=bufSize;
		if(bufSize<=0)
			bufSize=2048;
		try{
			Log.d("VK_FFPlayer", "bufsize="+bufSize);
			buffer=new byte[bufSize*50];
			audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels==2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
			audioTrack.play();
		}catch(Exception x){
			if(audioTrack!=null){
				try{
					audioTrack.stop();
					audioTrack.release();
				}catch(Exception x1){}
			}
			if(callback!=null)
				callback.nativePlayerError(1);
			return;
		}
		final int bufsize=bufSize;
		new Thread(new Runnable(){
			public void run(){
				byte[] buf=new byte[bufsize];
				try{
				while(!isCompleted){
					try{
					// Waits until writeAudio reports enough pending data or run signals
					// completion. isCompleted is rechecked inside the lock so the thread does not
					// sleep after the final notifyAll.
					synchronized(audioTrack){
						if(!isCompleted)
							audioTrack.wait();
					}
					}catch(Exception x){}
					if(isCompleted)
						break;
					// Gives pending seconds: pending bytes/channels plus bufsize/channels, divided by
					// sampleRate*2. At 44100 Hz mono, 88200 pending bytes and a zero chunk term give
					// 1.0 s.
					if(bufWritePos>bufReadPos)
						audioDelay=(float)((bufWritePos-bufReadPos)/channels+bufsize/channels)/(float)(sampleRate*2);
					else
						audioDelay=(float)((buffer.length-bufReadPos+bufWritePos)/channels+bufsize/channels)/(float)(sampleRate*2);
					// Drop buffered audio when it lags too far behind
					if(audioDelay>.7){
						// Skips ahead so that only the newest chunk is played, wrapping a negative
						// position back into the ring.
						bufReadPos=bufWritePos-bufsize;
						if(bufReadPos<0){
							bufReadPos+=buffer.length;
						}
					}
					// At most once every 10 s, passes the lag in frames to the native side: 25 fps
					// and a 0.4 s lag give 10.
					if(System.currentTimeMillis()-lastDelayUpdate>10000 && (int)(fps*audioDelay)>0){
						setDelay((int)(fps*audioDelay));
						lastDelayUpdate=System.currentTimeMillis();
					}
					
					// The strict < sends a read that ends exactly at the ring's end to the split
					// branch, where d2 is 0 and the read position wraps to 0.
					if(bufReadPos+bufsize<buffer.length){
						System.arraycopy(buffer, bufReadPos, buf, 0, bufsize);
						bufReadPos+=bufsize;
					}else{
						int d1=buffer.length-bufReadPos;
						int d2=bufsize-d1;
						System.arraycopy(buffer, bufReadPos, buf, 0, d1);
						System.arraycopy(buffer, 0, buf, d1, d2);
						bufReadPos=d2;
					}
					audioTrack.write(buf, 0, bufsize);
				}
				}catch(Exception x){
					
				}
				try{
					audioTrack.stop();
					audioTrack.release();
				}catch(Exception x){}
			}
		}).start();
		if(callback!=null)
			callback.nativePlayerReady(w, h);
		
		startUpdatingPosition();
	}
	
	private void startRenderThread(){
		new Thread(new Runnable(){
			public void run(){
				if(w<0 || h<0){
					if(callback!=null)
						callback.nativePlayerError(1);
					return;
				}
				try{
					// SDK 9 and below use 2-byte RGB_565 pixels and later versions use 4-byte
					// ARGB_8888; run picks color_pref with the same SDK split.
					int bpp=4;
					if(Integer.parseInt(android.os.Build.VERSION.SDK)<=9){
						bpp=2;
					}
					IntBuffer buf=ByteBuffer.allocateDirect(w*h*bpp).asIntBuffer();
					bmp=Bitmap.createBitmap(w, h, bpp==4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
					DisplayMetrics metrics=context.getResources().getDisplayMetrics();
					float scale=(float)metrics.heightPixels/(float)h;
					Log.d("vk", "scale="+scale);
					Paint paint=new Paint();
					paint.setFilterBitmap(true);
					Rect sr=new Rect(0, 0, w, h);
					Paint p=new Paint();
					p.setTextSize(15);
					p.setColor(0xffff00ff);
					while(!isCompleted){
						try{
							synchronized(frameLock){
								if(!isCompleted)
									frameLock.wait();
							}
						}catch(Exception x){}
						if(isCompleted)
							break;
						if(holder!=null){
							Canvas c=holder.lockCanvas();
							if(c==null)
								continue;
							// The buffer is rewound before the native fill and again before the
							// copy, so both start at the first pixel.
							buf.rewind();
							renderToBuffer(buf, bpp);
							buf.rewind();
							bmp.copyPixelsFromBuffer(buf);
							c.drawBitmap(bmp, sr, new Rect(0, 0, c.getWidth(), c.getHeight()), paint);
							holder.unlockCanvasAndPost(c);
							tfps++;
						}
					}
				}catch(Exception x){
					Log.w("vk", x);
					if(callback!=null)
						callback.nativePlayerError(1);
				}
			}
		}).start();
	}
	
	private native void renderFrame();
	
	public void setSurfaceHolder(SurfaceHolder holder){
		this.holder=holder;
		// Above SDK 9 the surface is asked for RGBA_8888, matching the ARGB_8888 frames.
		if(Integer.parseInt(android.os.Build.VERSION.SDK)>9)
			holder.setFormat(PixelFormat.RGBA_8888);
		holder.addCallback(new SurfaceHolder.Callback(){
			public void surfaceChanged(SurfaceHolder holder, int fmt, int w, int h){
				// Redraws the last frame onto the resized surface; nothing is drawn until the
				// render thread has created the bitmap.
				if(bmp!=null){
					Paint paint=new Paint();
					paint.setFilterBitmap(true);
					Canvas c=holder.lockCanvas();
					if(c==null)
						return;
					Rect sr=new Rect(0, 0, NativeVideoPlayer.this.w, NativeVideoPlayer.this.h);
					c.drawBitmap(bmp, sr, new Rect(0, 0, c.getWidth(), c.getHeight()), paint);
					holder.unlockCanvasAndPost(c);
				}
			}
			public void surfaceCreated(SurfaceHolder holder){
				
			}
			public void surfaceDestroyed(SurfaceHolder holder){
			}
		});
	}
	
	public void setDataSource(String file){
		this.file=file;
	}
	
	public void start(){
		new Thread(this).start();
	}
	
	/**
	 * audioTrack exists only after initFormat succeeds, so calling resume or pause before then
	 * throws NullPointerException.
	 */
	public void resume(){
		audioTrack.play();
		nativeResume();
	}
	
	public void pause(){
		audioTrack.pause();
		nativePause();
	}
	
	private void openInput() {
		try {
			conn=new URL(file).openConnection();
			if(bufferingOffset>0)
				conn.setRequestProperty("Range", "bytes="+bufferingOffset+"-");
			conn.setUseCaches(false);
			conn.connect();
			
			new Thread(new Runnable(){
				public void run(){
					InputStream isdatain=null;
					try{
					buffering=true;
					isdatain=conn.getInputStream();
					try{
						Log.d("vk", conn.getHeaderField("content-range"));
					}catch(Exception x){}
					if(len==0){
						len=conn.getContentLength();
						setContentLength(len);
					}
					// The native input buffer is the smaller of the content length and 13% of
					// total RAM; for example, MemTotal 2000000 kB gives 260000*1024 bytes.
					int memorySize=(int)(getRamSize()*.13f)*1024;
					initInputBuffer(Math.min(len, memorySize));
					// Signals readiness once the native buffer exists, which releases a seekHTTP
					// waiting on inputReady before any data arrives.
					synchronized(bufferLock){
						inputReady=true;
						bufferLock.notifyAll();
					}
					byte[] buffer=new byte[4096];
					 int bytesRead;
					 int lastPer=0;
					 while( (bytesRead=isdatain.read(buffer))>0 ){
						 if(needStopBuffering)
							 break;
						 writeInput(buffer, bytesRead);
						 bufsize+=bytesRead;
						 // Progress counts from the start of the file: offset 400000 plus 100000
						 // bytes received, out of 1000000, gives 50.
						 int per=(int)(((float)(bufferingOffset+bufsize)/(float)len)*100f);
						 if(per!=lastPer){
							 lastPer=per;
							 if(callback!=null)
								 callback.nativePlayerBufferingUpdate(lastPer);
						 }
					 }
					 isdatain.close();
					 // This second notify wakes seekHTTP, which waits for the old download to
					 // stop.
					 if(needStopBuffering){
						 needStopBuffering=false;
						 synchronized(bufferLock){
							 bufferLock.notify();
						 }
					 }
					}catch(Exception x){
						Log.w("VK_FFPlayer", x);
						try{
							if(isdatain!=null)
								isdatain.close();
						}catch(Exception x1){}
						if(callback!=null)
							callback.nativePlayerError(-1);
					}
					// Reached after both a normal end and a caught exception, so a seekHTTP
					// waiting on buffering or inputReady is released.
					synchronized(bufferLock){
						inputReady=true;
						buffering=false;
						bufferLock.notifyAll();
					}
				}
			}).start();
			
		} catch(Exception x) {
			Log.w("VK_FFPlayer", x);
			synchronized(bufferLock){
				inputReady=true;
				bufferLock.notifyAll();
			}
			if(callback!=null)
				callback.nativePlayerError(-1);
		}
	}
	
	@SuppressWarnings({ "unused" })
	private void seekHTTP(int ts){
		Log.i("vk", "SEEK HTTP -> "+ts);
		// ts is a byte offset into the content; offsets outside 0..len-1 are ignored.
		if(ts>=len || ts<0)
			return;
		// Stops the running download and waits until its thread clears buffering before
		// reconnecting.
		if(buffering){
			needStopBuffering=true;
			synchronized(bufferLock){
				try{
					while(buffering)
						bufferLock.wait();
				}catch(Exception x){}
			}
			needStopBuffering=false;
		}
		bufferingOffset=ts;
		bufsize=0;
		inputReady=false;
		openInput();
		// Returns only once the new download has set up the native input buffer or has failed.
		synchronized(bufferLock){
			try{
				while(!inputReady)
					bufferLock.wait();
			}catch(Exception x){}
		}
	}

	public void run(){
		try{
		isCompleted=false;
		openInput();
		int color_pref=Integer.parseInt(android.os.Build.VERSION.SDK)<=9 ? 0 : 1;
			doPlay(file, color_pref, false);
		Log.i("VK_FFplayer", "Completed!!!");
		if(callback!=null)
			callback.nativePlayerCompleted();
		// Set before the notifies so that the woken render and audio threads see it and leave
		// their loops.
		isCompleted=true;
		if(fpsTimer!=null)
			fpsTimer.cancel();
		synchronized(frameLock){
			frameLock.notifyAll();
		}
		synchronized(audioTrack){
			audioTrack.notifyAll();
		}
		audioTrack.stop();
		audioTrack.release();
		}catch(Exception x){}
	}
	
	/**
	 * Copies PCM into the ring, splitting a write that reaches the end; size must not exceed the
	 * ring length.
	 */
	protected void writeAudio(byte[] buf, int size){
		if(bufWritePos+size<buffer.length){
			System.arraycopy(buf, 0, buffer, bufWritePos, size);
			bufWritePos+=size;
		}else{
			int d1=buffer.length-bufWritePos;
			int d2=size-d1;
			System.arraycopy(buf, 0, buffer, bufWritePos, d1);
			System.arraycopy(buf, d1, buffer, 0, d2);
			bufWritePos=d2;
		}
		// Wakes the audio thread when more than minAudioBufferSize bytes are pending; equal read
		// and write positions count as a full ring.
		if(((bufWritePos>bufReadPos && bufWritePos-bufReadPos>minAudioBufferSize) 
			|| (bufWritePos<=bufReadPos && bufWritePos+buffer.length-bufReadPos>minAudioBufferSize))){
				synchronized(audioTrack){
					audioTrack.notify();
				}
		}
	}
	
	/**
	 * Reports the position once per second while playing, until isCompleted is set.
	 */
	private void startUpdatingPosition(){
		new Thread(new Runnable(){
			public void run(){
				while(!isCompleted){
					if(callback!=null && isPlaying())
						callback.nativePlayerPositionUpdate((int)getPosition());
					try{
						Thread.sleep(1000);
					}catch(Exception x){}
				}
			}
		}).start();
	}
	
	/**
	 * Reads the first /proc/meminfo line, normally MemTotal, and returns its kB figure; a read
	 * failure gives 1000.
	 */
	private int getRamSize(){
		try{
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
		    String load = reader.readLine();
		    reader.close();

		    // For "MemTotal:  2000000 kB", the text before " kB" is split on spaces and its last
		    // piece is 2000000.
		    String[] rslt = load.split(" kB")[0].split(" ");
		    return Integer.parseInt(rslt[rslt.length-1]);
		}catch(IOException ex){
		    ex.printStackTrace();
		}
		return 1000;
	}
	
	private int getBufferedSize(){
		return bufsize;
	}
};
