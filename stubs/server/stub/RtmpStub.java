/*
 * Stand-in for an RTMP media server (tests only; not a real media server). One small TCP server on
 * 127.0.0.1 and a free port that speaks what RTMPClient needs:
 *  - the simple handshake (C0/C1 -> S0/S1/S2, C2 read and not checked);
 *  - the chunk stream both ways (fmt 0..3 headers, Set Chunk Size from the client, 128-byte chunks out);
 *  - AMF0 commands (type 20): connect -> Window Ack Size + _result NetConnection.Connect.Success;
 *    createStream -> _result null, 1; play -> _result + onStatus NetStream.Play.Start; publish and
 *    deleteStream -> nothing; any other command -> _result null, followed by the command's own values;
 *  - type-15 messages from the client are recorded; sendRpc() and pingRequest() send them the other way.
 * It sends no booleans and no audio, and records every message it receives; sendVideo() sends one video
 * message and dropMidMessage() closes the connection in the middle of a message.
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RtmpStub {

	public static class Message {
		public int type, csid, streamId;
		public byte[] data;
		/** for types 15 and 20: the command name and the AMF values after it (for 20: txn id first) */
		public String command;
		public List<Object> values = new ArrayList<Object>();
	}

	private static class ChunkState {
		int type, length, streamId, read;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
	}

	private ServerSocket server;
	private volatile Socket client;
	private OutputStream out;
	private final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());

	public RtmpStub start() {
		try {
			server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		} catch (IOException x) {
			throw new RuntimeException(x);
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket s = server.accept();
						serve(s);
					} catch (IOException x) {
						// closed, or the client went away
					}
				}
			}
		}, "RtmpStub");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public String getUrl() {
		return "rtmp://127.0.0.1:" + server.getLocalPort() + "/live";
	}

	public void stop() {
		try {
			server.close();
			if (client != null) client.close();
		} catch (IOException x) {
		}
	}

	public List<Message> getReceived() {
		synchronized (received) {
			return new ArrayList<Message>(received);
		}
	}

	/** The first received message of this type and command (null command: any), waiting up to 5 s. */
	public Message waitFor(int type, String command) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			for (Message m : getReceived())
				if (m.type == type && (command == null || command.equals(m.command)))
					return m;
			Thread.sleep(10);
		}
		return null;
	}

	/** Sends a type-15 message: one zero byte, the command and its values, and a trailing null. */
	public void sendRpc(String command, Object... values) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(0);
		writeAmf(d, command);
		for (Object v : values) writeAmf(d, v);
		writeAmf(d, null);
		send(3, 15, 0, b.toByteArray());
	}

	/** User control event 6 (PingRequest) with a 32-bit time value. */
	public void pingRequest(int value) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(6);
		d.writeInt(value);
		send(2, 4, 0, b.toByteArray());
	}

	/** A video message (type 9) on chunk stream 6, as a playing stream would carry it. */
	public void sendVideo(int streamId, byte[] data) throws IOException {
		send(6, 9, streamId, data);
	}

	/** Starts a 200-byte command message, sends 10 bytes of it and closes the connection. */
	public void dropMidMessage() throws IOException {
		synchronized (this) {
			out.write(new byte[] {3, 0, 0, 0, 0, 0, (byte) 200, 20, 0, 0, 0, 0, 2, 0, 7, 'o', 'n', 'S', 't', 'a', 't', 'u'});
			out.flush();
			client.close();
		}
	}

	private void serve(Socket s) throws IOException {
		client = s;
		DataInputStream in = new DataInputStream(s.getInputStream());
		out = s.getOutputStream();
		// handshake
		byte[] c1 = new byte[1536];
		in.readUnsignedByte();
		in.readFully(c1);
		byte[] s1 = new byte[1536];
		new Random().nextBytes(s1);
		for (int i = 0; i < 8; i++) s1[i] = 0;
		synchronized (this) {
			out.write(3);
			out.write(s1);
			out.write(c1);
			out.flush();
		}
		in.readFully(new byte[1536]);
		// chunk stream
		int chunkSize = 128;
		Map<Integer, ChunkState> states = new HashMap<Integer, ChunkState>();
		while (true) {
			int h;
			try {
				h = in.readUnsignedByte();
			} catch (EOFException x) {
				return;
			}
			int fmt = h >> 6, csid = h & 0x3F;
			if (csid == 0) csid = 64 + in.readUnsignedByte();
			else if (csid == 1) csid = 64 + in.readUnsignedByte() + (in.readUnsignedByte() << 8);
			ChunkState st = states.get(csid);
			if (st == null) states.put(csid, st = new ChunkState());
			if (fmt <= 2) readInt24(in); // timestamp or delta, not used
			if (fmt <= 1) {
				st.length = readInt24(in);
				st.type = in.readUnsignedByte();
				st.read = 0;
				st.buf.reset();
			}
			if (fmt == 0) st.streamId = Integer.reverseBytes(in.readInt());
			byte[] part = new byte[Math.min(chunkSize, st.length - st.read)];
			in.readFully(part);
			st.buf.write(part);
			st.read += part.length;
			if (st.read < st.length) continue;
			Message m = new Message();
			m.type = st.type;
			m.csid = csid;
			m.streamId = st.streamId;
			m.data = st.buf.toByteArray();
			st.read = 0;
			st.buf.reset();
			if (m.type == 1) chunkSize = new DataInputStream(new ByteArrayInputStream(m.data)).readInt();
			if (m.type == 20 || m.type == 15) {
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(m.data));
				if (m.type == 15) d.read();
				m.command = (String) readAmf(d);
				while (d.available() > 0) m.values.add(readAmf(d));
			}
			received.add(m);
			if (m.type == 20) answer(m);
		}
	}

	private void answer(Message m) throws IOException {
		Object txn = m.values.get(0);
		if ("connect".equals(m.command)) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			new DataOutputStream(b).writeInt(2500000);
			send(2, 5, 0, b.toByteArray());
			Map<String, Object> props = new LinkedHashMap<String, Object>();
			props.put("fmsVer", "FMS/3,5,7,7009");
			props.put("capabilities", 31);
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("level", "status");
			info.put("code", "NetConnection.Connect.Success");
			info.put("description", "Connection succeeded.");
			info.put("objectEncoding", 0);
			command(3, 0, "_result", txn, props, info);
		} else if ("createStream".equals(m.command)) {
			command(3, 0, "_result", txn, null, 1);
		} else if ("play".equals(m.command)) {
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("level", "status");
			info.put("code", "NetStream.Play.Start");
			info.put("description", "Started playing.");
			command(5, m.streamId, "_result", txn, null, info);
		} else if (!"publish".equals(m.command) && !"deleteStream".equals(m.command)) {
			List<Object> vals = new ArrayList<Object>();
			vals.add(txn);
			vals.add(null);
			vals.addAll(m.values.subList(Math.min(2, m.values.size()), m.values.size()));
			command(3, 0, "_result", vals.toArray());
		}
	}

	private void command(int csid, int streamId, String name, Object... values) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		writeAmf(d, name);
		for (Object v : values) writeAmf(d, v);
		send(csid, 20, streamId, b.toByteArray());
	}

	private synchronized void send(int csid, int type, int streamId, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(csid);
		writeInt24(b, 0);
		writeInt24(b, data.length);
		b.write(type);
		b.write(streamId & 0xFF);
		b.write((streamId >> 8) & 0xFF);
		b.write((streamId >> 16) & 0xFF);
		b.write((streamId >> 24) & 0xFF);
		for (int off = 0; off < data.length; off += 128) {
			if (off > 0) b.write(0xC0 | csid);
			b.write(data, off, Math.min(128, data.length - off));
		}
		out.write(b.toByteArray());
		out.flush();
	}

	private static int readInt24(InputStream in) throws IOException {
		DataInputStream d = new DataInputStream(in);
		return (d.readUnsignedByte() << 16) | (d.readUnsignedByte() << 8) | d.readUnsignedByte();
	}

	private static void writeInt24(OutputStream o, int v) throws IOException {
		o.write((v >> 16) & 0xFF);
		o.write((v >> 8) & 0xFF);
		o.write(v & 0xFF);
	}

	@SuppressWarnings("unchecked")
	private static void writeAmf(DataOutputStream d, Object v) throws IOException {
		if (v == null) {
			d.write(5);
		} else if (v instanceof Number) {
			d.write(0);
			d.writeDouble(((Number) v).doubleValue());
		} else if (v instanceof Map) {
			d.write(3);
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				d.writeUTF(e.getKey());
				writeAmf(d, e.getValue());
			}
			d.writeShort(0);
			d.write(9);
		} else {
			d.write(2);
			d.writeUTF(v.toString());
		}
	}

	/** AMF0 number, boolean, string, object, null, undefined and ECMA array. */
	private static Object readAmf(DataInputStream d) throws IOException {
		int t = d.readUnsignedByte();
		switch (t) {
			case 0: return d.readDouble();
			case 1: return d.readUnsignedByte() != 0;
			case 2: return d.readUTF();
			case 5: case 6: return null;
			case 8: d.readInt();
			case 3: {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				while (true) {
					String k = d.readUTF();
					if (k.length() == 0) {
						d.readUnsignedByte();
						return map;
					}
					map.put(k, readAmf(d));
				}
			}
			default: throw new IOException("AMF type " + t + " not handled");
		}
	}
}
