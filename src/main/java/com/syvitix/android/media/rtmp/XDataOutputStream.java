package com.syvitix.android.media.rtmp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * The writing side of XDataInputStream: RTMP integers, AMF0 values and chunked payloads.
 */
public class XDataOutputStream extends DataOutputStream {
	/** Outgoing chunk size; publish() raises it to 1024 after announcing that size. */
	public static int chunkSize=128;

	public XDataOutputStream(OutputStream out){
		super(out);
	}

	public void writeInt24(int v) throws IOException{
		write((v >> 16) & 0xFF);
		write((v >> 8) & 0xFF);
		write(v & 0xFF);
	}

	/** Little-endian, as RTMP writes the message stream ID. */
	public void writeIntFlipped(int v) throws IOException{
		write(v & 0xFF);
		write((v >> 8) & 0xFF);
		write((v >> 16) & 0xFF);
		write((v >> 24) & 0xFF);
	}

	public void writeAmfString(String s) throws IOException{
		write(2);
		writeUTF(s);
	}

	public void writeAmfNumber(double n) throws IOException{
		write(0);
		writeDouble(n);
	}

	public void writeAMF(Object obj) throws IOException{
		if(obj==null){
			write(5);
		}else if(obj instanceof String){
			writeAmfString((String)obj);
		}else if(obj instanceof Number){
			writeAmfNumber(((Number)obj).doubleValue());
		}else if(obj instanceof Boolean){
			write(1);
			write((Boolean)obj ? 1 : 0);
		}else if(obj instanceof Map){
			write(3);
			for(Map.Entry<?, ?> e:((Map<?, ?>)obj).entrySet()){
				writeUTF(e.getKey().toString());
				writeAMF(e.getValue());
			}
			writeShort(0);
			write(9);
		}else{
			writeAmfString(obj.toString());
		}
	}

	/**
	 * Writes data in pieces of chunkSize; every piece after the first gets a type-3 header. The
	 * caller has written the first header.
	 */
	public void writeChunked(byte[] data, int csID) throws IOException{
		for(int off=0;off<data.length;off+=chunkSize){
			if(off>0)
				write((3 << 6) | csID);
			write(data, off, Math.min(chunkSize, data.length-off));
		}
	}
}
