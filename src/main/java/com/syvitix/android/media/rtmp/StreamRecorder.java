/*
 * Captures microphone audio and camera preview frames, encodes them natively and merges the
 * results into one priority queue, which getNextPacket drains. The record thread splits each
 * AudioRecord read into 640-byte chunks and encodes each chunk into an audio packet. The encoder
 * thread turns queued camera frames into video packets. Two helper threads move these packets into
 * the merged queue at a steady pace, restamping each with RTMPClient.time(). Camera frames arrive
 * only after setCamera. stop clears running and interrupts all four threads, which then release
 * their resources.
 */
package com.syvitix.android.media.rtmp;

import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.syvitix.android.Log;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class StreamRecorder{
	static{
		System.loadLibrary("ffmpeg");
		System.loadLibrary("rtmpcodecs");
	}
	/**
	 * Ordered by StreamPacket.getPriority, so packets with earlier timestamps come out first.
	 */
	private ReallyWorkingPriorityQueue<StreamPacket> encodedPackets=new ReallyWorkingPriorityQueue<StreamRecorder.StreamPacket>();
	/**
	 * Holds up to 7 frames, next to 20 encoded video and 40 encoded audio packets. A full encoded
	 * queue drops the new packet; a full camera queue is cleared first.
	 */
	private ArrayBlockingQueue<byte[]> cameraFrames=new ArrayBlockingQueue<byte[]>(7); 
	private ArrayBlockingQueue<StreamPacket> encodedVideo=new ArrayBlockingQueue<StreamPacket>(20);
	private ArrayBlockingQueue<StreamPacket> encodedAudio=new ArrayBlockingQueue<StreamPacket>(40);
	private AudioRecord record;
	private long lastCamFrameTime;
	private int videoWidth, videoHeight;
	private int lastAudioTimestamp;
	private long lastPktTakeTime=0;
	private boolean videoEncoderInited=false;
	private int singleFrameTime=67;
	private Thread videoEncoderThread, audioRecordThread, videoHelperThread, audioHelperThread;
	private long streamStartTime=0;
	private volatile boolean running=true;
	private int recordBufferSize;
	
	public StreamRecorder(){
		// The buffer is at least 640 bytes and is rounded up to a multiple of 640, so
		// audioRecordLoop can split it into whole chunks. For example, a minimum of 1000 becomes
		// 1280.
		recordBufferSize=Math.max(AudioRecord.getMinBufferSize(16000, 2, 2), 640);
		if((recordBufferSize % 640)>0){
			recordBufferSize+=(640-(recordBufferSize % 640));
		}
		RTMPClient.log("Record buffer size=%d", recordBufferSize);
		record=new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, 2, 2, recordBufferSize);
		startRecordThread();
	}
	
	public StreamPacket getNextPacket(){
		while(true){
			try{
				// Blocks until a packet arrives. Any exception, including interruption, is
				// swallowed and the wait retried.
				return encodedPackets.take();
			}catch(Exception x){}
		}
	}
	
	private void startRecordThread(){
		audioRecordThread=new Thread(new Runnable(){
			@Override
			public void run(){
				Log.d("vk_RTMP", "Starting record thread");
				record.startRecording();
				Log.d("vk_RTMP", "AudioRecord start ok");
				audioRecordLoop();
				record.stop();
				record.release();
				record=null;
				releaseSpeexEncoder();
				RTMPClient.log("audio recorder/encoder stopped");
			}
		}, "RTMP_AR");
		audioRecordThread.start();
		
		videoEncoderThread=new Thread(new Runnable(){
			@Override
			public void run(){
				videoEncodeLoop();
				// Released only if a first frame initialised the encoder.
				if(videoEncoderInited)
					releaseVideoEncoder();
				RTMPClient.log("video encoder stopped");
			}
		}, "RTMP_VE");
		videoEncoderThread.start();
		
		videoHelperThread=new Thread(new Runnable(){
			@Override
			public void run(){
				Thread.currentThread().setPriority(9);
				videoHelperLoop();
				RTMPClient.log("video helper stopped");
			}
		}, "RTMP_VH");
		videoHelperThread.start();
		
		audioHelperThread=new Thread(new Runnable(){
			@Override
			public void run(){
				Thread.currentThread().setPriority(9);
				audioHelperLoop();
				RTMPClient.log("audio helper stopped");
			}
		}, "RTMP_AH");
		audioHelperThread.start();
	}
	
	private void videoHelperLoop(){
		while(running){
			try{
				// Every 66 ms, once at least two video packets are queued, the head is restamped
				// and forwarded. Any following packets whose first flag is false go with it.
				Thread.sleep(66);
				if(encodedVideo.size()<2)
					continue;
				StreamPacket packet=encodedVideo.take();
				packet.timestamp=RTMPClient.time();
				encodedPackets.offer(packet);
				while(true){
					StreamPacket pkt2=encodedVideo.peek();
					if(pkt2!=null && !pkt2.first)
						encodedPackets.offer(encodedVideo.poll());
					else
						break;
				}
			}catch(Exception x){}
		}
	}
	
	private void videoEncodeLoop(){
		while(running){
			try{
				byte[] frame=cameraFrames.take();
				// Initialised lazily on the first frame, using the preview size stored by
				// setCamera.
				if(!videoEncoderInited){
					initVideoEncoder(videoWidth, videoHeight);
					videoEncoderInited=true;
				}
				byte[] encFrame = encodeVideo(frame);
				long ts=RTMPClient.time();
				// Video packets carry type 9 and audio packets type 8.
				encodedVideo.offer(new StreamPacket(encFrame, 9, ts, true, encFrame.length));
			}catch(Exception x){
				Log.w("vk", x);
			}
		}
	}
	
	private void audioHelperLoop(){
		long time=20;
		while(running){
			try{
				// The sleep is shortened by the time spent forwarding, aiming at one audio packet
				// every 20 ms; 3 ms of work gives a 17 ms sleep. A non-positive value skips the
				// sleep. At least two packets must be waiting before one is forwarded.
				if(time>0){
					Thread.sleep(time);
				}
				if(encodedAudio.size()<2){
					time=20;
					continue;
				}
				long last=System.currentTimeMillis();
				StreamPacket packet=encodedAudio.take();
				packet.timestamp=RTMPClient.time();
				encodedPackets.offer(packet);
				time=20-(System.currentTimeMillis()-last);
			}catch(Exception x){}
		}
	}
	
	private void audioRecordLoop(){
		byte[] buf=new byte[recordBufferSize];
		byte[] encBuf=new byte[1024];
		byte[] pcm=new byte[640];
		long recordStartTime=System.currentTimeMillis();
		while(running){
			try{
				record.read(buf, 0, buf.length);
				for(int i=0;i<buf.length;i+=640){
					System.arraycopy(buf, i, pcm, 0, 640);
					int encodedLen=encodeSpeexAudio(pcm, encBuf);
					// All chunks from one read share recordStartTime, which is reset to the wall
					// clock after they are queued. The audio helper later overwrites the
					// timestamp.
					if(recordStartTime==0)
						recordStartTime=RTMPClient.time();
					// The encoded bytes are shifted one place to make room for a leading header
					// byte.
					byte[] spbuf=new byte[encodedLen+1];
					System.arraycopy(encBuf, 0, spbuf, 1, encodedLen);
					spbuf[0]=(byte) 0xB2;
					encodedAudio.offer(new StreamPacket(spbuf, 8, recordStartTime, true, spbuf.length));
				}
				recordStartTime=System.currentTimeMillis();
			}catch(Exception x){
				Log.w("vk_RTMP", x);
			}
		}
	}

	public void setCamera(Camera camera) {
		if(camera!=null){
			Size size=camera.getParameters().getPreviewSize();
			videoWidth=size.width;
			videoHeight=size.height;
			// Queues three buffers of width*height*3/2 bytes; a 640x480 preview gives 460800 bytes
			// each.
			for(int i=0;i<3;i++)
				camera.addCallbackBuffer(new byte[videoWidth*videoHeight*3/2]);
			Camera.Parameters p=camera.getParameters();
			List<Integer> fpsList=p.getSupportedPreviewFrameRates();
			// Prefers 15 fps, then 10; otherwise the camera default stays.
			if(fpsList.contains(15))
				p.setPreviewFrameRate(15);
			else if(fpsList.contains(10))
				p.setPreviewFrameRate(10);
			else
				Log.e("vk", "using camera default FPS!");
			camera.setParameters(p);
			camera.setPreviewCallbackWithBuffer(new PreviewCallback(){
				@Override
				public void onPreviewFrame(byte[] _data, Camera camera){
					byte[] data=_data;
					if(data!=null){
						// Frames within 50 ms of the last accepted one are skipped. On overflow
						// the queue is cleared, so only the newest frame remains. A fresh buffer
						// is queued on every callback, so the array handed to the queue is not
						// given back to the camera here.
						if(System.currentTimeMillis()-lastCamFrameTime>=50){
							if(!cameraFrames.offer(data)){
								Log.i("vk", "frame queue overflow");
								cameraFrames.clear();
								cameraFrames.offer(data);
							}
							lastCamFrameTime=System.currentTimeMillis();
						}
					}
					camera.addCallbackBuffer(new byte[videoWidth*videoHeight*3/2]);
				}
			});
		}
		
	}
	
	/**
	 * Each thread exits at its next running check and releases its encoder, or the AudioRecord, on
	 * the way out.
	 */
	public void stop(){
		running=false;
		audioRecordThread.interrupt();
		videoEncoderThread.interrupt();
		audioHelperThread.interrupt();
		videoHelperThread.interrupt();
	}

	private native void initVideoEncoder(int frameWidth, int frameHeight);
	
	public static native void setEchoParam(int len);
	
	private native int encodeSpeexAudio(byte[] pcmBuf, byte[] outBuf);
	
	private native byte[] encodeVideo(byte[] frame);
	
	private native void releaseSpeexEncoder();
	
	private native void releaseVideoEncoder();
	
	public static class StreamPacket implements ReallyWorkingPriorityQueue.PriorityElement, Delayed{
		public StreamPacket(byte[] b, int t, long ts, boolean f, int fullSiz) {
			data = b;
			type=t;
			timestamp=ts;
			first=f;
			fullSize=fullSiz;
		}
		byte[] data;
		int type;
		long timestamp;
		boolean first;
		int fullSize;
		
		@Override
		public int getPriority(){
			// Larger for earlier timestamps, so the oldest packet is returned first. The timestamp
			// is cast to int before the subtraction.
			return Integer.MAX_VALUE-(int)timestamp;
		}
		
		@Override
		public int compareTo(Delayed o){
			return 0;
		}
		
		@Override
		public long getDelay(TimeUnit unit){
			// Milliseconds until timestamp by RTMPClient.time(). Only MILLISECONDS and NANOSECONDS
			// are converted; other units log a warning and get milliseconds.
			long delay=timestamp-RTMPClient.time();
			if(unit==TimeUnit.MILLISECONDS){
				return delay;
			}else if(unit==TimeUnit.NANOSECONDS){
				return delay*1000000;
			}
			Log.w("vk", "unknown unit "+unit);
			return delay;
		}
	}
}
