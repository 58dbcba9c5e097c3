/*
 * Exercises the media library from outside. RTMPClient talks to an RtmpStub server on a local
 * socket, and the test reads back what the server received, picking messages by RTMP type.
 * Listener callbacks arrive on the client's threads, so the tests poll them with waitFor. Every
 * RTMP test connects before it plays, publishes or sends, and stops its server at the end. The GIF
 * decoder is checked against gifLzw, a small encoder in this class that writes codes in the bit
 * order the decoder reads.
 */
package com.syvitix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import com.syvitix.android.media.LZW;
import com.syvitix.android.media.PlayerWrapper;
import com.syvitix.android.media.rtmp.RTMPClient;
import com.syvitix.android.media.rtmp.VideoOutput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import stub.ApiStub;
import stub.RtmpStub;

/**
 * The media library: RTMPClient against the RTMP stand-in, the Java parts of the stream player and
 * of the native video player (Robolectric instruments the media package, so System.loadLibrary and
 * the native codec methods do nothing), and the GIF LZW decoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages={"com.syvitix.android.media"})
public class VideoMediaTest {

	// Polls every 20 ms, up to 250 times (about five seconds). It then asserts one last call, so a
	// condition that turns true during the final sleep still passes; the failure message names
	// what was awaited.
	static void waitFor(String what, Callable<Boolean> c) throws Exception{
		for(int i=0;i<250 && !c.call();i++)
			Thread.sleep(20);
		assertTrue("timed out waiting for "+what, c.call());
	}

	// Records what RTMPClient reports. The flags are volatile because the client sets them on its
	// own thread while the test thread polls them. Each command is stored as a pair of its name
	// and its parameter array.
	static class Listener implements RTMPClient.RPCListener{
		volatile boolean closed, videoStarted;
		final List<Object[]> commands=new ArrayList<Object[]>();
		public void onConnectionSuddenlyClosed(){
			closed=true;
		}
		public void onCommand(String command, Object[] params){
			commands.add(new Object[]{command, params});
		}
		public void onInVideoStarted(){
			videoStarted=true;
		}
	}

	@Test
	public void rtmpConnectInvokeRpcPlayAndDisconnect() throws Exception{
		final RtmpStub rs=new RtmpStub().start();
		final Listener l=new Listener();
		RTMPClient c=new RTMPClient();
		c.setRPCListener(l);
		c.connect(rs.getUrl(), "hash1", "far1"); // returns on the connect _result
		// Type 20 is an AMF0 command. Its values are the decoded arguments after the command name:
		// a number (0.0 here), the info object, then the two strings passed to connect.
		RtmpStub.Message connect=rs.waitFor(20, "connect");
		Map<?, ?> info=(Map<?, ?>)connect.values.get(1);
		assertEquals("live", info.get("app"));
		assertEquals(rs.getUrl(), info.get("tcUrl"));
		assertEquals(Boolean.FALSE, info.get("fpad"));
		assertEquals(Arrays.asList(0.0, info, "hash1", "far1"), connect.values);
		// invoke blocks until the reply comes and returns its arguments. Element 1 is the result
		// the server answered: 1.0 for createStream and the room name for join.
		assertEquals(1.0, c.invoke("createStream", 0, 3, (Object)null)[1]);
		assertEquals("room1", c.invoke("join", 0, 3, null, "room1")[1]);
		// The server sends a user control PingRequest carrying 0x12345678. The reply is a type 4
		// message whose first two bytes are the event type, so data[1] is 7 and data[2] is the
		// echoed value's high byte, 0x12, which shows it was written big-endian.
		rs.pingRequest(0x12345678);
		RtmpStub.Message pong=rs.waitFor(4, null);
		assertEquals(7, pong.data[1]); // PingResponse
		assertEquals(0x12, pong.data[2]);
		rs.sendRpc("peerJoined", "ann", 5);
		// Server RPCs arrive on the client's reading thread, so the test waits on the listener.
		// The number comes back as 5.0 because AMF0 numbers are doubles.
		waitFor("the rpc", new Callable<Boolean>(){
			public Boolean call(){
				return l.commands.size()==1;
			}
		});
		assertEquals("peerJoined", l.commands.get(0)[0]);
		assertEquals(Arrays.asList("ann", 5.0), Arrays.asList((Object[])l.commands.get(0)[1]));
		c.play("far1", 1); // a StreamPlayer starts; returns on the play _result
		RtmpStub.Message bufLen=null;
		// Looks for a user control message (type 4) with event type 3, SetBufferLength, which must
		// already be among the received messages when play returns.
		for(RtmpStub.Message m:rs.getReceived())
			if(m.type==4 && m.data[1]==3)
				bufLen=m;
		assertNotNull("SetBufferLength before play", bufLen);
		// A video message on stream 1 goes to the StreamPlayer started by play, which is expected
		// to call onInVideoStarted.
		rs.sendVideo(1, new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88});
		waitFor("the first video frame", new Callable<Boolean>(){
			public Boolean call(){
				return l.videoStarted;
			}
		});
		// disconnect deletes the stream created earlier, so deleteStream carries 1.0 at index 2. A
		// disconnect the client asks for must not be reported as a sudden close.
		c.disconnect();
		assertEquals(1.0, rs.waitFor(20, "deleteStream").values.get(2));
		assertFalse(l.closed);
		rs.stop();
	}

	@Test
	public void rtmpPublishAnnouncesChunkSizeAndSendsAudioAndRpc() throws Exception{
		RtmpStub rs=new RtmpStub().start();
		RTMPClient c=new RTMPClient();
		c.setRPCListener(new Listener());
		c.connect(rs.getUrl(), "hash1", "far1");
		c.publish("near1", 2); // a StreamRecorder starts recording (silence under Robolectric)
		c.send("hello", 2, "ann");
		// Type 1 is Set Chunk Size; the bytes 0,0,4,0 are the big-endian value 1024.
		assertArrayEquals(new byte[]{0, 0, 4, 0}, rs.waitFor(1, null).data);
		// Transaction 1.0, a null command object, the stream name and the publish type live.
		assertEquals(Arrays.asList(1.0, null, "near1", "live"), rs.waitFor(20, "publish").values.subList(0, 4));
		// Type 8 carries audio, and it must go on the stream id passed to publish, 2.
		RtmpStub.Message audio=rs.waitFor(8, null);
		assertEquals((byte)0xB2, audio.data[0]); // Speex, 16 kHz mono
		assertEquals(2, audio.streamId);
		// send(name, stream, args) becomes a type 15 message whose values are only the arguments
		// after the name.
		assertEquals(Arrays.asList((Object)"ann"), rs.waitFor(15, "hello").values);
		c.disconnect();
		rs.stop();
	}

	@Test
	public void videoOutputTakesRightAnglesOnly() throws Exception{
		// VideoOutput needs a GLSurfaceView bound to a live activity, so a Robolectric activity is
		// built and set up first.
		VideoOutput out=new VideoOutput(new GLSurfaceView(Robolectric.buildActivity(android.app.Activity.class).setup().get()));
		out.setFrameOrientation(270);
		try{
			// A right angle such as 270 passes, but 45 must throw IllegalArgumentException;
			// reaching fail() means it did not.
			out.setFrameOrientation(45);
			fail();
		}catch(IllegalArgumentException x){
		}
	}

	@Test
	public void rtmpServerDroppingMidMessageIsReported() throws Exception{
		RtmpStub rs=new RtmpStub().start();
		final Listener l=new Listener();
		RTMPClient c=new RTMPClient();
		c.setRPCListener(l);
		c.connect(rs.getUrl(), "hash1", "far1");
		// The server cuts the socket partway through a message. The client must treat the short
		// read as a lost connection and call onConnectionSuddenlyClosed.
		rs.dropMidMessage();
		waitFor("the closed connection", new Callable<Boolean>(){
			public Boolean call(){
				return l.closed;
			}
		});
		rs.stop();
	}

	@Test
	public void flvGoesToNativePlayerWhichDownloadsTheStream() throws Exception{
		// The fixed seed gives the same 300000 bytes on every run; ApiStub serves the file from
		// this temporary directory under /files/.
		File dir=Files.createTempDirectory("flv").toFile();
		byte[] clip=new byte[300000];
		new Random(1).nextBytes(clip);
		Files.write(new File(dir, "clip.flv").toPath(), clip);
		ApiStub api=new ApiStub(dir).start();
		SurfaceView sv=new SurfaceView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
		PlayerWrapper p=new PlayerWrapper(sv.getContext(), sv.getHolder());
		final List<Integer> buffered=new ArrayList<Integer>();
		final boolean[] completed={false};
		p.setListener(new PlayerWrapper.PlayerStateListener(){
			public void onPlayerReady(int w, int h){}
			public void onUpdatePlaybackPosition(int sec){}
			public void onPlaybackCompleted(){
				completed[0]=true;
			}
			public void onError(int type){}
			public void onUpdateBuffered(int percent){
				buffered.add(percent);
			}
			public void onEndOfBuffer(){}
			public void onPlaybackResumed(){}
		});
		p.init(api.getBaseUrl()+"/files/clip.flv");
		assertFalse(p.isHardwareAccelerated()); // not the MediaPlayer engine
		// Both completion and a 100 percent buffer report must arrive; the list the listener fills
		// is read under its lock.
		waitFor("the whole download", new Callable<Boolean>(){
			public Boolean call(){
				synchronized(buffered){
					return completed[0] && buffered.contains(100);
				}
			}
		});
		p.stopAndRelease();
		api.stop();
	}

	/** GIF LZW with a minimum code size, as a GIF encoder writes it (codes packed LSB first). */
	static byte[] gifLzw(byte[] pix, int minCode){
		// With minCode 2, clear is 4, end-of-information is 5, the first free entry is 6 and codes
		// start 3 bits wide. acc is a little-endian bit buffer holding `bits` unwritten bits, and
		// it starts with the clear code the decoder reads first.
		int clear=1<<minCode, next=clear+2, size=minCode+1;
		// A key is the prefix code shifted left 8 bits, or'ed with the next pixel byte, so each
		// key names one known string plus one byte.
		Map<Long, Integer> dict=new HashMap<Long, Integer>();
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		long acc=clear;
		int bits=size;
		// pix must hold at least one pixel, because the first pixel starts the current string.
		int prefix=pix[0] & 0xFF;
		// The loop runs one step past the end so the string still held in prefix gets written. At
		// i == pix.length the lookup is skipped and code stays null.
		for(int i=1;i<=pix.length;i++){
			Integer code=i<pix.length ? dict.get(((long)prefix<<8)|(pix[i] & 0xFF)) : null;
			// A known string plus this pixel only lengthens the current string; nothing is written
			// yet.
			if(code!=null){
				prefix=code;
				continue;
			}
			// On a miss, the current string's code goes into the buffer at the current width, and
			// that width is added to bits.
			acc|=(long)prefix<<bits;
			bits+=size;
			if(i<pix.length){
				// The new string takes the next free code. Once next passes 1<<size, the width
				// grows, up to 12 bits. With minCode 2, adding entry 8 makes next 9, which is
				// above 8, so later codes are 4 bits wide.
				dict.put(((long)prefix<<8)|(pix[i] & 0xFF), next++);
				if(next>(1<<size) && size<12)
					size++;
				prefix=pix[i] & 0xFF;
			}
			// Whole bytes leave the buffer low bits first, which is how GIF packs codes.
			for(;bits>=8;bits-=8, acc>>>=8)
				out.write((int)(acc & 0xFF));
		}
		// The end-of-information code closes the stream. The last loop writes any partial byte
		// with its high bits zero.
		acc|=(long)(clear+1)<<bits;
		bits+=size;
		for(;bits>0;bits-=8, acc>>>=8)
			out.write((int)(acc & 0xFF));
		return out.toByteArray();
	}

	@Test
	public void lzwDecodesGifDataAndPadsShortData() throws Exception{
		// A 40 by 30 image whose values stay in 0..3, so minimum code size 2 covers every pixel;
		// the run of 300 ones compresses well.
		byte[] pix=new byte[40*30];
		for(int i=0;i<pix.length;i++)
			pix[i]=(byte)(i<300 ? 1 : (i/7+i/40)%4); // a long run, then a pattern
		byte[] data=gifLzw(pix, 2);
		// The output must be smaller than half of one byte per pixel.
		assertTrue(data.length<pix.length/2);
		assertArrayEquals(pix, LZW.decodeGifBitmapData(new ByteArrayInputStream(data), pix.length, 2));
		// Only the first half of the code bytes is given. The decoder still returns pix.length
		// bytes, the first 300 must come out right, and the missing tail is zero.
		byte[] half=LZW.decodeGifBitmapData(new ByteArrayInputStream(Arrays.copyOf(data, data.length/2)), pix.length, 2);
		assertEquals(pix.length, half.length);
		assertArrayEquals(Arrays.copyOf(pix, 300), Arrays.copyOf(half, 300));
		assertEquals(0, half[pix.length-1]);
	}
}
