/*
 * Plays a received stream. onAudioData and onVideoData hand packets to bounded queues, and
 * dedicated threads decode them with native code. The audio decoder thread turns each packet into
 * 16-bit PCM and writes it to an AudioTrack set up for voice calls at 16000 Hz. A player thread
 * reads from a pipe into the same track. The video thread picks the codec from the low four bits
 * of each packet's first byte and rebuilds AVC configuration and frame data into
 * start-code-prefixed buffers for decodeVideo. The constructor switches the audio mode and starts
 * all threads; stop undoes the mode change.
 */
package com.syvitix.android.media.rtmp;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.syvitix.android.Log;
import com.syvitix.android.VKApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ArrayBlockingQueue;

public class StreamPlayer{
	static{
		// Loads the native codecs when the class loads, so the native methods below can bind.
		System.loadLibrary("ffmpeg");
		System.loadLibrary("rtmpcodecs");
	}
	
	public static final int CODEC_FLV=0;
	public static final int CODEC_AVC=1;

	private AudioTrack audioTrack;
	private AudioBuffer buffer;
	private PipedInputStream audioIn;
	private PipedOutputStream audioOut;
	private int playBufSize;
	private boolean videoInited=false;
	
	private Thread audioDecoderThread, audioPlayerThread, videoDecoderThread;
	
	private volatile boolean running=true;
	
	/**
	 * Bounded at 15 packets. When full, onAudioData drops the new packet, and onVideoData discards
	 * everything queued.
	 */
	private ArrayBlockingQueue<byte[]> audioPackets=new ArrayBlockingQueue<byte[]>(15);
	private ArrayBlockingQueue<byte[]> videoPackets=new ArrayBlockingQueue<byte[]>(15);
	
	
	public StreamPlayer(boolean speaker){
		audioOut=new PipedOutputStream();
		// Minimum track buffer size. The track gets twice this, and the player thread reads in
		// chunks of this size.
		playBufSize=AudioTrack.getMinBufferSize(16000, 2, 2);
		Log.i("vk", "play buf size = "+playBufSize);
		audioTrack=new AudioTrack(AudioManager.STREAM_VOICE_CALL, 16000, 2, 2, playBufSize*2, AudioTrack.MODE_STREAM);
		audioTrack.play();
		AudioManager am=(AudioManager) VKApplication.context.getSystemService(Context.AUDIO_SERVICE);
		// MODE_IN_COMMUNICATION is set only on API 11 and above.
		if(Build.VERSION.SDK_INT>=11){
			am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
		// Speakerphone is turned on only when requested and no wired headset is plugged in.
		if(!am.isWiredHeadsetOn() && speaker)
			am.setSpeakerphoneOn(true);
		try{
			audioIn=new PipedInputStream();
			audioIn.connect(audioOut);
		}catch(Exception x){}
		startAudioThreads();
		startVideoThreads();
	}
	
	private void startVideoThreads(){
		videoDecoderThread=new Thread(new Runnable(){
			@Override
			public void run(){
				// Runs on the same thread after the loop returns, which happens once running is
				// false.
				videoDecoderLoop();
				releaseVideoDecoder();
				RTMPClient.log("video decoder exiting");
			}
		}, "RTMP_VD");
		videoDecoderThread.start();
	}
	
	private void startAudioThreads(){
		audioDecoderThread=new Thread(new Runnable(){
			@Override
			public void run(){
				audioDecoderLoop();
				releaseSpeexDecoder();
				RTMPClient.log("audio decoder exiting");
			}
		}, "RTMP_AD");
		audioDecoderThread.start();

		audioPlayerThread=new Thread(new Runnable(){
			@Override
			public void run(){
				audioPlayerLoop();
				RTMPClient.log("audio player exiting");
			}
		}, "RTMP_AP");
		audioPlayerThread.start();
	}
	
	private void audioDecoderLoop(){
		short[] pcmBuf=new short[10240];
		DataOutputStream out=new DataOutputStream(audioOut);
		while(running){
			try {
				byte[] data=audioPackets.take();
				// The returned count is passed to write as a number of shorts taken from pcmBuf,
				// which holds up to 10240.
				int len=decodeSpeexAudio(data, data.length, pcmBuf);
				audioTrack.write(pcmBuf, 0, len);
			} catch (Exception e) {
				Log.w("vk", e);
			}
		}
	}
	
	private void audioPlayerLoop(){
		byte[] buf=new byte[playBufSize];
		while(running){
			try{
			int r=audioIn.read(buf);
			if(r==0){
				Log.e("vk_RTMP", "not read buffer");
			}
			audioTrack.write(buf, 0, buf.length);
			}catch(Exception x){}
		}
	}
	
	private void videoDecoderLoop(){
		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		while(running){
			try{
				byte[] data=videoPackets.take();
				// The decoder is initialised once, from the first video packet. Codec id 2 selects
				// CODEC_FLV and any other id selects CODEC_AVC, with a fixed 320x240 frame.
				if(!videoInited){
					initVideoDecoder(((data[0] & 0xF)==2) ? CODEC_FLV : CODEC_AVC, 320, 240);
					videoInited=true;
				}
				// For codec id 7, byte 1 is the AVC packet type, followed by a 24-bit composition
				// offset.
				if((data[0] & 0xF)==7){
					ByteArrayInputStream _bais=new ByteArrayInputStream(data);
					XDataInputStream in=new XDataInputStream(_bais);
					in.skip(1);
					int avcType=in.read();
					RTMPClient.log("AVCPacketType = %d", avcType);
					int ctoffs=in.readInt24();
					// Type 0 is a decoder configuration record: a version byte, then profile,
					// compatibility and level. Next come the NAL length size and the counts of SPS
					// and PPS entries, each with a 16-bit length prefix. Only the last entry of
					// each kind is kept. A length above 251 or past the available bytes throws
					// IOException, which the loop catches to skip the packet.
					if(avcType==0){
						// A leading zero byte is written only when buf is empty, ahead of the
						// rebuilt record.
						if(buf.size()==0)
							buf.write(0);
						in.read();
						int profile=in.read();
						int profileCompat=in.read();
						int level=in.read();
						int naluLengthSize = ((in.read() & 3) + 1);
						byte[] sps={}, pps={};
						int numSps=in.read() & 0x1F;
						for(int i=0;i<numSps;i++){
							short len=in.readShort();
							RTMPClient.log("Reading SPS [%d bytes]", (int)len);
							if(len<0 || len>251 || len>in.available())
								throw new IOException("Invalid SPS length "+len);
							sps=new byte[len];
							if(in.read(sps)!=len)
								throw new IOException("Truncated SPS");
						}
						int numPps=in.read();
						for(int i=0;i<numPps;i++){
							short len=in.readShort();
							RTMPClient.log("Reading PPS [%d bytes]", (int)len);
							if(len<0 || len>251 || len>in.available())
								throw new IOException("Invalid PPS length "+len);
							pps=new byte[len];
							if(in.read(pps)!=len)
								throw new IOException("Truncated PPS");
						}
						// Rebuilds a record with one SPS and one PPS. Each has a two-byte length
						// that includes the four-byte start code placed in front of it; a 20-byte
						// SPS gets length 24.
						ByteArrayOutputStream _boas=new ByteArrayOutputStream();
						_boas.write(1);
						_boas.write(profile);
						_boas.write(profileCompat);
						_boas.write(level);
						_boas.write(255);
						_boas.write(225);
						_boas.write(0);
						_boas.write(sps.length+4);
						byte[] magicNal={0, 0, 0, 1};
						_boas.write(magicNal);
						_boas.write(sps);
						_boas.write(1);
						_boas.write(0);
						_boas.write(pps.length+4);
						_boas.write(magicNal);
						_boas.write(pps);
						RTMPClient.log("Decoding DCR [%02X %02X %02X]", profile, profileCompat, level);
						// The record stays in buf and is decoded together with the next type 1
						// packet, not alone.
						buf.write(_boas.toByteArray());
					}else if(avcType==1){
						// Type 1 carries a frame whose first four bytes are replaced by the start
						// code. After a configuration record, the frame is appended to buf,
						// decoded with it, and buf is reset. Otherwise the payload is decoded with
						// one leading zero byte and its prefix left in place.
						if(buf.size()>0){
							byte[] nal=new byte[in.available()];
							in.read(nal, 0, in.available());
							RTMPClient.log("NAL type is %d, %02X", nal[3], nal[4]);
							byte[] magicNal={0, 0, 0, 1};
							buf.write(magicNal);
							buf.write(nal, 4, nal.length-4);
							decodeVideo(buf.toByteArray());
							buf.reset();
						}else{
							byte[] nal=new byte[in.available()+1];
							in.read(nal, 1, in.available());
							RTMPClient.log("NAL type is %d, %02X", nal[4], nal[5]);
							decodeVideo(nal);
						}
					}
				}
				// Codec id 2 packets go to decodeVideo whole, header byte included.
				if((data[0] & 0xF)==2){
					decodeVideo(data);
				}
			}catch(Exception x){}
		}
	}
	
	private native void decodeVideo(byte[] frame);
	
	private native int decodeSpeexAudio(byte[] data, int len, short[] pcmBuf);
	
	private native void initVideoDecoder(int codec, int frameW, int frameH);
	
	private native void releaseSpeexDecoder();
	
	private native void releaseVideoDecoder();
	
	public void onAudioData(byte[] data){
		if(data==null || data.length==0) return;
		if(!audioPackets.offer(data)){
			Log.e("vk_RTMP", "Dropped audio packet :(");
		}
	}
	
	public void onVideoData(byte[] data){
		if(data==null || data.length==0) return;
		// On overflow the video queue is emptied so that the newest packet is kept.
		if(!videoPackets.offer(data)){
			Log.e("vk_RTMP", "Dropped video packet :(");
			videoPackets.clear();
			videoPackets.offer(data);
		}
	}
	
	/**
	 * Interrupts wake threads blocked in take() or read(). The loops then see running=false and
	 * release their decoders. The audio track is released and the audio mode restored.
	 */
	public void stop(){
		running=false;
		videoDecoderThread.interrupt();
		audioDecoderThread.interrupt();
		audioPlayerThread.interrupt();
		try{
			audioTrack.stop();
		}catch(Exception x){}
		audioTrack.release();
		AudioManager am=(AudioManager) VKApplication.context.getSystemService(Context.AUDIO_SERVICE);
		// Speakerphone is switched off unconditionally; the normal mode is restored only on API 11
		// and above.
		am.setSpeakerphoneOn(false);
		if(Build.VERSION.SDK_INT>=11){
			am.setMode(AudioManager.MODE_NORMAL);
		}
	}
}
