/*
 * Speaks RTMP over one TCP socket. connect performs the handshake, starts the reader thread and
 * then sends an AMF0 connect command. The reader thread answers protocol control messages itself
 * and parks command replies in invokeResults, where the polling invoke collects them. Incoming
 * audio and video go to the StreamPlayer that play creates. publish starts a second thread that
 * drains packets queued by send and writes recorder packets as chunks on chunk streams 4 and 5.
 * Writers to the socket take sendSemaphore so the header and chunk bytes of different messages do
 * not interleave.
 */
package com.syvitix.android.media.rtmp;

import android.hardware.Camera;

import com.syvitix.android.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * RTMP client over one socket. A background thread reassembles incoming chunks into messages,
 * while invoke calls send AMF0 commands and poll for their _result or _error replies.
 */
public class RTMPClient{
	/**
	 * Wall-clock millisecond taken at the handshake; it is static, so time() is relative to the
	 * most recent handshake of any client.
	 */
	private static long timestampOffset=0;
	private Socket socket;
	private XDataInputStream in;
	private XDataOutputStream out;
	/**
	 * Incoming chunk size, 128 bytes until the server sends Set Chunk Size; it caps each body read
	 * in receiveNextChunk.
	 */
	private int serverChunkSize=128;
	/**
	 * Keyed by chunk stream ID, this map holds reassembly state for incoming messages and the
	 * clock for outgoing headers.
	 */
	private HashMap<Integer, StreamInfo> chunkStreams=new HashMap<Integer, StreamInfo>();
	private boolean connectSuccessReceived=false;
	/**
	 * Next transaction ID for invoke and invokeNoWait; releaseStreams resets it to 0.
	 */
	private int lastTransactionID=0;
	private HashMap<Integer, Object> invokeLocks=new HashMap<Integer, Object>();
	/**
	 * _result and _error replies keyed by transaction ID, written by the reader thread and removed
	 * by invoke, with access synchronized on the map.
	 */
	private HashMap<Integer, Object[]> invokeResults=new HashMap<Integer, Object[]>();
	private String connectURL;
	private String appName;
	private StreamPlayer streamPlayer;
	private StreamRecorder streamRecorder;
	private int playStreamID, publishStreamID;
	/**
	 * lastStreamID is set both by incoming type 0 headers and by the publisher, so an incoming
	 * message on another stream makes the next outgoing media message use a full header.
	 */
	private int lastStreamID=0, lastCsID=0, lastOutLen=0;
	public long ovpsize=0, ivpsize=0, opcount=0, ipcount=0;
	private Camera camera;
	private RPCListener rpcListener=null;
	/**
	 * AMF3 packets built by send, at most 20 at a time, written to the socket only by the
	 * publisher thread.
	 */
	private ArrayBlockingQueue<byte[]> servicePackets=new ArrayBlockingQueue<byte[]>(20);
	/**
	 * A single fair permit that serializes socket writes from the calling, reader and publisher
	 * threads.
	 */
	private Semaphore sendSemaphore=new Semaphore(1, true);
	public static boolean useSpeaker = true;
	/**
	 * disconnect sets this before closing the socket, so the reader thread treats the resulting
	 * exception as expected and the publisher loop stops.
	 */
	private volatile boolean disconnected=false;
	private boolean videoStarted=false;

	public static void log(String line, Object...args){
		Log.d("vk_RTMP", String.format(line, args));
	}

	/**
	 * Runs on the reader thread until a read throws; the thread started in connect catches the
	 * exception.
	 */
	private void loop() throws IOException{
		while(true){
			receiveNextChunk();
		}
	}

	private void onCommand(int txnID, String command, Object[] data) throws IOException{
		// In a connect reply the second value is the information object, and its level and code
		// mark a successful connect.
		if(data.length>1 && data[1] instanceof HashMap){
			HashMap<String, Object> amf=(HashMap<String, Object>)data[1];
			if(("status".equals(amf.get("level")) && "NetConnection.Connect.Success".equals(amf.get("code")))){
				connectSuccessReceived=true;
				log("Connect success!");				
			}

		}
		log("onCommand "+command);
		for(Object obj:data){
			log(" - "+obj);
		}
		// Only replies are kept for invoke to collect; other commands are just logged.
		if(command.equals("_result") || command.equals("_error")){
			synchronized(invokeResults){
				invokeResults.put(txnID, data);
			}
		}
	}

	// Send C0 and C1, read S0 and S1, send C2 echoing S1, then read S2
	private void performHandshake() throws IOException{
		out.write(0x03);
		out.flush();
		log("sent C0");
		long c1ts=System.currentTimeMillis();
		Random rand=new Random();
		timestampOffset=System.currentTimeMillis();
		out.writeInt(0); // timestamp zero
		out.writeInt(0);
		// 382 ints give 1528 random bytes, which with the two leading words make C1 1536 bytes
		// long.
		for(int i=0;i<382;i++){
			out.writeInt(rand.nextInt());
		}
		out.flush();
		log("sent C1");
		
		int ver=in.read();
		log("server ver=%d", ver);
		
		// The S1 timestamp is echoed as the first field of C2; the word after it is skipped.
		int ts=in.readInt();
		log("server ts=%d", ts);
		
		in.readInt();
		
		byte[] s1rand=new byte[1528];
		in.readFull(s1rand);
		
		// Now send c2 for server
		long t1=System.nanoTime();
		out.writeInt(ts);
		out.writeInt((int)(System.currentTimeMillis()-c1ts));
		out.write(s1rand);
		out.flush();
		// Nanoseconds per byte spent writing C2, used only for logging.
		double kbps=(System.nanoTime()-t1)/(s1rand.length+8);
		log("UP %f byte/s", kbps, 60000000000d/kbps);
		
		// S2
		t1=System.nanoTime();
		// S2 is read and discarded: 8 bytes of times plus 1528 echoed random bytes.
		in.readInt();
		in.readInt();
		for(int i=0;i<382;i++){
			in.readInt();
		}
		long dt=(System.nanoTime()-t1)/1536L;
		double down=60000000000d/dt;
		log("DOWN %f byte/s", kbps, down);
		
		log("handshake done! %d", in.available());
	}
	private void receiveNextChunk() throws IOException{
		int chunkHeader=in.read();
		// The top two bits pick the header format (0 full, 1 no stream ID, 2 delta only, 3 none)
		// and the low six bits the chunk stream ID, where 0 and 1 announce one or two extra ID
		// bytes.
		int headerType=chunkHeader>>6;
		int chunkStreamID=chunkHeader & 0b111111;
		if(chunkStreamID==0){
			// two-byte header
			chunkStreamID+=64;
			chunkStreamID+=in.read();
		}else if(chunkStreamID == 1){
			// three-byte header
			chunkStreamID=64;
			// Little-endian 16-bit value plus 64; the bytes 0x10 then 0x02 give 64+16+512=592.
			chunkStreamID+=in.read();
			chunkStreamID+=(in.read()<<8);
		}

		if(headerType==0){
			// read full header
			int ts=in.readInt24();
			int messageLength=in.readInt24();
			int messageType=in.read();
			int messageStreamID=in.readInt();
			// 0xFFFFFF in the 24-bit field means the real timestamp follows as 4 bytes.
			boolean extendedTs=ts==0xFFFFFF;
			if(extendedTs)
				ts=in.readInt();

			if(!chunkStreams.containsKey(chunkStreamID)){
				chunkStreams.put(chunkStreamID, new StreamInfo(ts));
			}

			StreamInfo streamInfo=chunkStreams.get(chunkStreamID);
			// A full header starts a new message and discards any partly read one on this chunk
			// stream.
			streamInfo.lastMessageLength=messageLength;
			streamInfo.lastMessageType=messageType;
			streamInfo.messageBuffer=new ByteArrayOutputStream();
			streamInfo.readLength=0;
			streamInfo.timestamp=ts;
			// The continuation chunks of this message carry the extended timestamp again.
			streamInfo.extendedTs=extendedTs;
			lastStreamID=messageStreamID;
		}

		if(headerType == 1){
			// read partial header
			int timestampDelta=in.readInt24();
			int messageLength=in.readInt24();
			int messageType=in.read();
			
			if(!chunkStreams.containsKey(chunkStreamID)){
				chunkStreams.put(chunkStreamID, new StreamInfo(timestampDelta));
			}
			StreamInfo streamInfo=chunkStreams.get(chunkStreamID);
			streamInfo.lastMessageLength=messageLength;
			streamInfo.lastMessageType=messageType;
			streamInfo.messageBuffer=new ByteArrayOutputStream();
			streamInfo.timestamp+=timestampDelta;
			streamInfo.readLength=0;
			streamInfo.extendedTs=false;
		}
		if(headerType==2){
			// timestamp delta only
			int timestampDelta=in.readInt24();
			// Type 2 keeps the previous length and type, so only the timestamp moves.
			StreamInfo streamInfo=chunkStreams.get(chunkStreamID);
			streamInfo.timestamp+=timestampDelta;
			streamInfo.extendedTs=false;
		}
		StreamInfo streamInfo=chunkStreams.get(chunkStreamID);
		if(streamInfo==null)
			throw new IOException("Unknown chunk stream ID "+chunkStreamID);
		// Type 3 continuation chunks repeat the extended timestamp when their message's type 0
		// header had one; types 1 and 2 clear the flag.
		if(headerType==3 && streamInfo.extendedTs)
			in.readInt();
		// read chunk body
		int chunkSize=Math.min(serverChunkSize, streamInfo.lastMessageLength - streamInfo.readLength);
		if(chunkSize<0)
			throw new IOException("Invalid chunk length "+chunkSize);
		byte[] data=new byte[chunkSize];
		int rl=in.readFull(data);
		streamInfo.readLength+=rl;
		streamInfo.messageBuffer.write(data);
		lastCsID=chunkStreamID;
		// The reset lets a following type 3 chunk start a new message with the same length and
		// type.
		if(streamInfo.readLength>=streamInfo.lastMessageLength){
			byte[] message=streamInfo.messageBuffer.toByteArray();
			streamInfo.readLength=0;
			streamInfo.messageBuffer.reset();
			// user control message
			if(chunkStreamID==2 && streamInfo.lastMessageType==4){
				DataInputStream pin=new DataInputStream(new ByteArrayInputStream(message));
				short evType=pin.readShort();
				short param=pin.readShort();
				short param2=pin.readShort();
				log("PING (type=%d, param1=%d, param2=%d)", (int)evType, (int)param, (int)param2);
				// Event 6 asks for a reply, so answer with a ping that carries its 4-byte timestamp
				// back.
				if(evType==6){
					sendPing(7, param, param2);
				}
			}
			// set chunk size
			if(chunkStreamID==2 && streamInfo.lastMessageType==1){
				DataInputStream pin=new DataInputStream(new ByteArrayInputStream(message));
				int newChunkSize=pin.readInt();
				if(newChunkSize<1)
					throw new IOException("Invalid chunk size "+newChunkSize);
				serverChunkSize=newChunkSize;
				log("Server chunk size set to %d", serverChunkSize);
			}
			// acknowledgement window size
			if(chunkStreamID==2 && streamInfo.lastMessageType==5){
				DataInputStream pin=new DataInputStream(new ByteArrayInputStream(message));
				int wsize=pin.readInt();
				log("Server BW %d", wsize);
				// This is answered on the reader thread by echoing the window size as an
				// acknowledgement-window message, and the permit keeps these bytes from landing
				// inside another thread's message.
				try{sendSemaphore.acquire();}catch(Exception x){}
				try{
					sendType0Header(2, 5, 4, 0);
					out.writeInt(wsize);
					out.flush();
				}finally{
					sendSemaphore.release();
				}
			}
			// AMF0 command
			if(streamInfo.lastMessageType==20){
				ByteArrayInputStream bin=new ByteArrayInputStream(message);
				XDataInputStream din=new XDataInputStream(bin);
				String command=(String)din.readNextAmf();
				Object txnID=din.readNextAmf();
				log("%s - %s", command, txnID);
				// AMF0 numbers are doubles, so the transaction ID is unboxed and truncated to int.
				int txn=(int)(double)(Double)txnID;
				Vector<Object> params=new Vector<Object>();
				// The remaining values up to the message end become the parameters, such as the
				// command object and the info object of a _result.
				while(din.available()>0){
					Object nextAmf=din.readNextAmf();
					params.add(nextAmf);
				}
				onCommand(txn, command, params.toArray());
			}
			// AMF3 data
			if(streamInfo.lastMessageType==15){
				try{
					ByteArrayInputStream bin=new ByteArrayInputStream(message);
					XDataInputStream din=new XDataInputStream(bin);
					// Skips the leading byte, the position where send writes 0.
					din.read();
					String command=(String)din.readNextAmf();
					Vector<Object> params=new Vector<Object>();
					while(din.available()>1){
						params.add(din.readNextAmf());
					}
					if(rpcListener!=null)
						rpcListener.onCommand(command, params.toArray());
				}catch(Exception x){Log.w("vk", x);}
			}
			// audio
			if(streamInfo.lastMessageType==8){
				// Needs the player created by play; media arrives on the reader thread.
				streamPlayer.onAudioData(message);
			}
			// video
			if(streamInfo.lastMessageType==9){
				// onInVideoStarted fires only for the first video message, since nothing here
				// clears the flag.
				if(!videoStarted && rpcListener!=null){
					rpcListener.onInVideoStarted();
					videoStarted=true;
				}
				ivpsize+=message.length;
				ipcount++;
				streamPlayer.onVideoData(message);
			}
		}
	}

	/**
	 * Builds a 6-byte user control payload (an event type and two 16-bit values) and sends it
	 * under the permit as message type 4 on chunk stream 2.
	 */
	private void sendPing(int evType, int param, int param2) throws IOException{
		log("send ping, %d, %d, %d", evType, param, param2);
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		DataOutputStream pout=new DataOutputStream(bout);
		pout.writeShort(evType);
		pout.writeShort(param);
		pout.writeShort(param2);
		try{sendSemaphore.acquire();}catch(Exception x){}
		try{
			sendType0Header(2, 4, 6, 0);
			out.write(bout.toByteArray());
			out.flush();
		}finally{
			sendSemaphore.release();
		}
	}

	/**
	 * Writes a full header: csID as the basic header byte with format 0 (so csID must lie between
	 * 2 and 63), then the chunk stream's elapsed time, the length, the type and the stream ID via
	 * writeIntFlipped.
	 */
	private void sendType0Header(int csID, int type, int length, int streamID) throws IOException{
		out.write(csID);
		if(!chunkStreams.containsKey(csID))
			chunkStreams.put(csID, new StreamInfo());
		out.writeInt24(chunkStreams.get(csID).getCurrentTimestamp());
		out.writeInt24(length);
		out.write(type);
		out.writeIntFlipped(streamID);
	}
	/**
	 * The same header, but with a timestamp from the caller truncated to 24 bits.
	 */
	private void sendType0Header(int csID, int type, int length, int streamID, long ts) throws IOException{
		out.write(csID);
		out.writeInt24((int)ts);
		out.writeInt24(length);
		out.write(type);
		out.writeIntFlipped(streamID);
	}

	private void sendType0Header(XDataOutputStream out, int csID, int type, int length, int streamID, long ts) throws IOException{
		out.write(csID);
		out.writeInt24((int)ts);
		out.writeInt24(length);
		out.write(type);
		out.writeIntFlipped(streamID);
	}

	/**
	 * Format 1 header; getTimestampDelta also advances that chunk stream's lastTimestamp.
	 */
	private void sendType1Header(int csID, int type, int length) throws IOException{
		out.write((1 << 6) | csID);
		out.writeInt24(chunkStreams.get(csID).getTimestampDelta());
		out.writeInt24(length);
		out.write(type);
	}

	private void sendType1Header(int csID, int type, int length, long delta) throws IOException{
		out.write((1 << 6) | csID);
		out.writeInt24((int)delta);
		out.writeInt24(length);
		out.write(type);
	}

	private void sendType1Header(XDataOutputStream out, int csID, int type, int length, long delta) throws IOException{
		out.write((1 << 6) | csID);
		out.writeInt24((int)delta);
		out.writeInt24(length);
		out.write(type);
	}

	private void sendType2Header(int csID, int delta) throws IOException{
		out.write((1 << 6) | csID);
		out.writeInt24(chunkStreams.get(csID).getCurrentTimestamp()-delta);
	}
	private void sendType2Header(int csID, int delta, long d) throws IOException{
		out.write((1 << 6) | csID);
		out.writeInt24(delta);
	}

	/**
	 * Format 3 (top bits 11) carries no fields and is used for continuation chunks of the current
	 * message.
	 */
	private void sendType3Header(int csID) throws IOException{
		out.write((3 << 6) | csID);
	}

	/**
	 * User control event 3, with a payload of 2+4+4=10 bytes: the event, the stream ID and the
	 * size.
	 */
	private void setServerBufferSize(int streamID, int size) throws IOException{
		sendType0Header(2, 4, 10, 0);
		out.writeShort(3);
		out.writeInt(streamID);
		out.writeInt(size);
		out.flush();
	}

	/**
	 * Milliseconds since the last handshake, truncated to int.
	 */
	static int time(){
		return (int)(System.currentTimeMillis() - timestampOffset);
	}

	private int time(long t){
		return (int)(t - timestampOffset);
	}

	/**
	 * State for one chunk stream ID. readLength, messageBuffer, lastMessageType, lastMessageLength
	 * and timestamp serve incoming reassembly, while timestampStart and lastTimestamp give the
	 * times in outgoing headers.
	 */
	private class StreamInfo{
		long timestampStart;
		int readLength;
		int lastMessageType;
		int lastMessageLength;
		int timestamp;
		ByteArrayOutputStream messageBuffer;
		int lastTimestamp;
		boolean extendedTs;

		public StreamInfo(){}

		/**
		 * Backdates the start so getCurrentTimestamp begins at ts; with ts=500 it returns 500
		 * right after construction.
		 */
		public StreamInfo(int ts){
			timestampStart=System.currentTimeMillis()-ts;
		}

		public int getCurrentTimestamp(){
			return (int)(System.currentTimeMillis()-timestampStart);
		}

		/**
		 * Time elapsed since the previous call; when started 1000 ms ago with lastTimestamp 400,
		 * it returns 600 and stores 1000.
		 */
		public int getTimestampDelta(){
			int delta=getCurrentTimestamp()-lastTimestamp;
			lastTimestamp=getCurrentTimestamp();
			return delta;
		}
	}

	/**
	 * args must hold at least two values, which follow the command object in the connect command.
	 */
	public void connect(String url, Object... args) throws IOException, URISyntaxException{
		disconnected=false;
		// Outgoing chunks go back to the 128-byte default until publish raises the size.
		XDataOutputStream.chunkSize=128;
		URI uri=new URI(url);
		if(!uri.getScheme().equals("rtmp"))
			throw new IllegalArgumentException("URL must have rtmp:// scheme");
		String host=uri.getHost();
		int port=uri.getPort();
		if(port==-1)
			port=1935;
		socket=new Socket(InetAddress.getByName(host), port);
		in=new XDataInputStream(socket.getInputStream());
		out=new XDataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 4096));
		try{
			performHandshake();
		}catch(IOException x){
			socket.close();
			throw x;
		}
		HashMap<String, Object> amf3=new HashMap<String, Object>();
		// The app name is the URL path without its leading slash, so the URL needs a path.
		amf3.put("app", uri.getPath().substring(1));
		amf3.put("flashVer", "ANDROID_VK");
		amf3.put("swfUrl", null);
		amf3.put("tcUrl", url);
		amf3.put("fpad", false);
		amf3.put("audioCodecs", 0x804);
		amf3.put("videoCodecs", 0x080);
		amf3.put("pageUrl", null);
		amf3.put("objectEncoding",0);
		amf3.put("capabilities", 15);
		amf3.put("videoFunction", 1);
		// The reader thread must be running before invoke, because invoke waits for onCommand to
		// store the reply.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					loop();
				}catch(Exception x){
					// Closing the socket also makes a waiting invoke throw.
					if(!disconnected){
						try{socket.close();}catch(Exception e){}
						log("OH SHI~");
						Log.e("vk_RTMP", "Connection error", x);
						if(rpcListener!=null)
							rpcListener.onConnectionSuddenlyClosed();
					}
				}
			}
		}).start();
		invoke("connect", 0, 3, amf3, args[0], args[1]);
	}
	public void disableCamera(){
		camera=null;
	}

	/**
	 * Sets disconnected first so the reader and publisher threads stop quietly; the deleteStream
	 * requests are not awaited.
	 */
	public void disconnect(){
		disconnected=true;
		releaseStreams();
		try{
			if(!socket.isClosed()){
				invokeNoWait("deleteStream", 0, 3, null, playStreamID);
				invokeNoWait("deleteStream", 0, 3, null, publishStreamID);
			}
		}catch(Exception x){}
		try{
			socket.close();
		}catch(Exception x){}
		log("RTMP disconnected.");
	}

	private boolean hasResult(int txnID){
		synchronized(invokeResults){
			return invokeResults.containsKey(txnID);
		}
	}

	/**
	 * Sends an AMF0 command (message type 20) under the permit as a type 0 header plus a chunked
	 * payload. It then polls every 10 ms until the reader thread stores a reply for its
	 * transaction ID or the socket closes. There is no timeout, and it returns the values that
	 * follow the transaction ID.
	 */
	public Object[] invoke(String command, int streamID, int csID, Object...params) throws IOException{
		try{sendSemaphore.acquire();}catch(Exception x){}
		int txnID;
		try{
			txnID=lastTransactionID++;
			ByteArrayOutputStream bout=new ByteArrayOutputStream();
			XDataOutputStream pout=new XDataOutputStream(bout);
			pout.writeAmfString(command);
			pout.writeAmfNumber(txnID);
			for(Object obj:params){
				pout.writeAMF(obj);
			}
			byte[] payload=bout.toByteArray();
			out.write(csID);
			if(!chunkStreams.containsKey(csID))
				chunkStreams.put(csID, new StreamInfo());
			out.writeInt24(chunkStreams.get(csID).getCurrentTimestamp());
			out.writeInt24(payload.length);
			out.write(20);
			out.writeIntFlipped(streamID);
			out.writeChunked(payload, csID);
			out.flush();
		}finally{
			sendSemaphore.release();
		}
		Object lock=new Object();
		log("invoked %s", command);
		// wait until the reader thread stores the reply for this transaction
		while(!hasResult(txnID)){
			if(socket.isClosed())
				throw new IOException("Connection closed");
			try{
				Thread.sleep(10);
			}catch(Exception x){}
		}
		synchronized(invokeResults){
			return invokeResults.remove(txnID);
		}
	}
	/**
	 * Sends the same message as invoke without waiting; onCommand stores any reply, but nothing
	 * collects it here until releaseStreams clears the map.
	 */
	public void invokeNoWait(String command, int streamID, int csID, Object...params) throws IOException{
		try{sendSemaphore.acquire();}catch(Exception x){}
		try{
			ByteArrayOutputStream bout=new ByteArrayOutputStream();
			XDataOutputStream pout=new XDataOutputStream(bout);
			pout.writeAmfString(command);
			pout.writeAmfNumber(lastTransactionID);
			for(Object obj:params){
				pout.writeAMF(obj);
			}
			byte[] payload=bout.toByteArray();
			out.write(csID);
			if(!chunkStreams.containsKey(csID))
				chunkStreams.put(csID, new StreamInfo());
			out.writeInt24(chunkStreams.get(csID).getCurrentTimestamp());
			out.writeInt24(payload.length);
			out.write(20);
			out.writeIntFlipped(streamID);
			out.writeChunked(payload, csID);
			out.flush();
			Object lock=new Object();
			invokeLocks.put(lastTransactionID++, lock);
			log("invoked %s on stream %d", command, streamID);
		}finally{
			sendSemaphore.release();
		}
	}

	/**
	 * The player is created before play is invoked, so incoming media finds it.
	 */
	public void play(String name, int streamID) throws IOException{
		streamPlayer=new StreamPlayer(useSpeaker);
		sendPing(3, 1000, 1000);
		log("INVOKING PLAY ON STREAM %d !!", streamID);
		invoke("play", streamID, 8, null, name);
		playStreamID=streamID;
	}

	public void publish(final String name, final int streamID) throws IOException{
		try{sendSemaphore.acquire();}catch(Exception x){}
		try{
			// Set Chunk Size 1024 goes out before the local chunk size changes, so the server
			// learns the size before any 1024-byte chunk arrives.
			sendType0Header(2, 1, 4, 0);
			out.writeInt(128*8);
			out.flush();
			XDataOutputStream.chunkSize=128*8;
		}finally{
			sendSemaphore.release();
		}
		publishStreamID=streamID;
		invokeNoWait("publish", streamID, 8, null, name, "live");
		streamRecorder=new StreamRecorder();
		if(camera!=null)
			streamRecorder.setCamera(camera);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("RTMP_Publisher");
				log("publish start");
				try{
					int lastMessageType=0;
					long timestampStart=0;
					boolean videoSent=false, audioSent=false;
					// Each round first drains the queued service packets, then writes one recorder
					// packet, taking the permit separately for each step.
					while(!disconnected){
						try{sendSemaphore.acquire();}catch(Exception x){}
						try{
							byte[] packet=servicePackets.poll();
							while(packet!=null){
								out.write(packet);
								out.flush();
								packet=servicePackets.poll();
								log("Sent a service packet");
								// A service packet went out on chunk stream 3, so the next media
								// message uses a full header.
								lastMessageType=0;
							}
						}finally{
							sendSemaphore.release();
						}
						StreamRecorder.StreamPacket sp=streamRecorder.getNextPacket();
						if(timestampStart==0){
							timestampStart=time();
						}
						try{sendSemaphore.acquire();}catch(Exception x){}
						try{
							// audio goes on chunk stream 4, video on 5
							if(sp.first){
								// A type 1 header is used only when the last outgoing message was
								// on this stream, no service packet came in between, and this
								// media type has already sent a full header. Audio's delta is
								// fixed at 20 ms and video's at 0.
								if(lastOutLen!=-1 && lastStreamID==streamID && lastMessageType!=0 && 
										(sp.type!=8 || audioSent) &&
										(sp.type!=9 || videoSent)){
									int delta=0;
									if(sp.type==8)delta+=20;
									sendType1Header(sp.type==8 ? 4 : 5, sp.type, sp.fullSize, delta);
								}else{
									sendType0Header(sp.type==8 ? 4 : 5, sp.type, sp.fullSize, streamID, time());
									lastStreamID=streamID;
									Log.w("vk", "Sent type 0 header!!!");
									if(sp.type==8) audioSent=true;
									if(sp.type==9) videoSent=true;
								}
							}else{
								// Later chunks of the same packet get a bare type 3 header.
								sendType3Header(sp.type==8 ? 4 : 5);
							}
							if(sp.first)
								timestampStart=sp.timestamp;
							lastMessageType=sp.type;
							out.writeChunked(sp.data, sp.type==8 ? 4 : 5);
							out.flush();
						}finally{
							sendSemaphore.release();
						}
					}
				}catch(Exception x){
					Log.w("vk_RTMP", x);
				}
			}
		}).start();
	}

	/**
	 * Stops the player and the recorder, forgets all pending transactions and restarts IDs at 0,
	 * then sleeps 500 ms.
	 */
	public void releaseStreams(){
		if(streamPlayer!=null){
			streamPlayer.stop();
			streamPlayer=null;
		}
		if(streamRecorder!=null){
			streamRecorder.stop();
			streamRecorder=null;
		}
		invokeLocks.clear();
		lastTransactionID=0;
		synchronized(invokeResults){
			invokeResults.clear();
		}
		try{Thread.sleep(500);}catch(Exception x){}
	}
	
	/**
	 * Queues an AMF3 data message (type 15, with a leading 0 byte) on chunk stream 3 with a full
	 * header. It goes out only when the publisher thread drains the queue, and offer drops it when
	 * 20 packets are already waiting.
	 */
	public void send(String command, int streamID, Object...params) throws IOException{
	
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		XDataOutputStream pout=new XDataOutputStream(bout);
		pout.write(0);
		pout.writeAmfString(command);
		for(Object obj:params){
			pout.writeAMF(obj);
		}
		byte[] payload=bout.toByteArray();
		bout=new ByteArrayOutputStream();
		pout=new XDataOutputStream(bout);
		pout.write(3);
		if(!chunkStreams.containsKey(3))
			chunkStreams.put(3, new StreamInfo());
		pout.writeInt24(chunkStreams.get(3).getCurrentTimestamp());
		pout.writeInt24(payload.length);
		pout.write(15);
		pout.writeIntFlipped(streamID);
		pout.writeChunked(payload, 3);
		servicePackets.offer(bout.toByteArray());
		log("invoked %s on stream %d", command, streamID);
		}
	/**
	 * The camera is also stored, so a later publish hands it to the new recorder.
	 */
	public void setCamera(Camera cam){
		camera=cam;
		if(streamRecorder!=null)
			streamRecorder.setCamera(cam);
	}

	/**
	 * All three callbacks run on the reader thread.
	 */
	public static interface RPCListener{
		public void onConnectionSuddenlyClosed();
		public void onCommand(String command, Object[] params);
		public void onInVideoStarted();
		}

	public void setRPCListener(RPCListener l){
		rpcListener=l;
	}
}
