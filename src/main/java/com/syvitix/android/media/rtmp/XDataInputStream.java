/*
 * Reads AMF0-encoded values, as carried in RTMP messages, on top of DataInputStream's big-endian
 * primitives. readNextAmf reads a one-byte type marker and dispatches on it. Numbers come from
 * readDouble, strings from readUTF and booleans from one byte. Objects and ECMA arrays go to
 * readAmfObject, which calls readNextAmf again for every value, so nested objects are read
 * recursively. readFull and readInt24 are helpers for fixed-size reads.
 */
package com.syvitix.android.media.rtmp;

import com.syvitix.android.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class XDataInputStream extends DataInputStream {
    private static final int AMF_BOOLEAN = 1;
    private static final int AMF_DATE = 11;
    private static final int AMF_ECMA_ARRAY = 8;
    private static final int AMF_NULL = 5;
    private static final int AMF_NUMBER = 0;
    private static final int AMF_OBJECT = 3;
    private static final int AMF_OBJECT_END = 9;
    private static final int AMF_REFERENCE = 7;
    private static final int AMF_STRICT_ARRAY = 10;
    private static final int AMF_STRING = 2;
    private static final int AMF_UNDEFINED = 6;

    public XDataInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads key/value pairs until readUTF returns an empty key. An empty key has a two-byte length
     * of zero, and the one byte read after the loop is the marker that follows it. Every pair is
     * also gathered into one log line.
     */
    public HashMap<String, Object> readAmfObject() throws IOException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        String dbg = "{";
        while (true) {
            String key = readUTF();
            if (key.length() == 0) {
                break;
            }
            Object val = readNextAmf();
            map.put(key, val);
            dbg = dbg + key + " => " + val + "\n";
        }
        dbg = dbg + "}";

        Log.i("vk_RTMP", dbg);
        // consume the object end marker
        read();
        return map;
    }

    /**
     * Repeats read until the whole buffer is filled, because a single read may return fewer bytes.
     * It throws EOFException if the stream ends first, so on success the result always equals
     * buf.length.
     */
    public int readFull(byte[] buf) throws IOException {
        int len = 0;
        while (len < buf.length) {
            int r = read(buf, len, buf.length - len);
            if (r < 0) throw new java.io.EOFException();
            len += r;
        }
        return buf.length;
    }

    /**
     * Builds a big-endian 24-bit value from three single bytes, for example 0x01 0x02 0x03 gives
     * 0x010203, which is 66051.
     */
    public int readInt24() throws IOException {
        return (read() << 16) | (read() << 8) | read();
    }

    /**
     * Dispatches on the marker byte. Null and undefined (5, 6) and any unlisted marker return
     * null. Markers 7, 9, 10 and 11 are only logged and also return null.
     */
    public Object readNextAmf() throws IOException {
        int type = read();
        Object rval = null;
        switch (type) {
            case 0:
                rval = readDouble();
                break;
            case 1:
                if (read() > 0) {
                    rval = Boolean.valueOf(true);
                } else {
                    rval = Boolean.valueOf(false);
                }
                break;
            case 2:
                rval = readUTF();
                break;
            case 5:
                break;
            case 6:
                break;
            case AMF_REFERENCE /*7*/:
            case AMF_OBJECT_END /*9*/:
            case AMF_STRICT_ARRAY /*10*/:
            case AMF_DATE /*11*/:
                Log.e("vk_RTMP", "OH SHI~ " + type);
                break;
            case AMF_ECMA_ARRAY /*8*/:
                // skip the element count, then read the entries like an object
                readInt();
            case AMF_OBJECT /*3*/:
                rval = readAmfObject();
                break;
        }
        return rval;
    }
}
