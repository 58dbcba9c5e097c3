/*
 * Decodes a GIF-style LZW code stream into one byte per pixel and returns exactly npix bytes.
 * Codes are read least-significant-bit first from chunks of up to 255 bytes. They are expanded
 * through a prefix/suffix string table of at most 4096 entries and pushed in reverse onto a stack,
 * which is popped one pixel per loop pass. If decoding stops early, the rest of the output is
 * padded with zeros.
 */
package com.syvitix.android.media;

import com.syvitix.android.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LZW {
	protected static final int MAX_STACK_SIZE = 4096;

	public static byte[] decodeGifBitmapData(InputStream isIn, int npix, int dataSize) throws IOException {
		ByteArrayOutputStream bout=new ByteArrayOutputStream();

		// Rejects code sizes whose clear code would not fit the 4096-entry table; for example,
		// dataSize 12 gives 4096. The caller still gets npix zero bytes.
		if (dataSize < 0 || dataSize >= 31 || (1 << dataSize) >= MAX_STACK_SIZE) {
			Log.w("vk", "invalid lzw code size "+dataSize);
			return new byte[Math.max(npix, 0)];
		}

		short[] prefix = new short[MAX_STACK_SIZE];
		byte[] suffix = new byte[MAX_STACK_SIZE];
		byte[] pixelStack = new byte[MAX_STACK_SIZE + 1];

		byte[] block = new byte[255];

		int clear = 1 << dataSize;
		int endOfInformation = clear + 1;
		int avail = clear + 2;
		int oldcode = -1;
		int code_size = dataSize + 1;
		int code_mask = (1 << code_size) - 1;
		for (int k=0; k<clear; k++){
			prefix[k]=0;
			suffix[k]=(byte)k;
		}
		int bi=0, inCode=0, bavail=0, bv=0, blen=0;
		int pi=0;
		int top = 0;

		decode:
		while (pi < npix) {
			int code;
			if (top == 0) {
				if (bavail < code_size) {
					// Load bytes until there are enough bits for a code.
					if (blen == 0) {
						blen = isIn.read(block, 0, 255);
						if (blen<=0) {
							Log.w("vk", "end of data");
							break;
						}
						bi = 0;
					}
					// Bits accumulate from the low end, so a single code may span two or three
					// bytes.
					bv += (block[bi] & 0xFF) << bavail;
					bavail += 8;
					bi++;
					blen--;
					continue;
				}

				// Get the next code.
				code = bv & code_mask;
				bv >>= code_size;
				bavail -= code_size;

				// Interpret the code.
				if (code > avail || code == endOfInformation) {
					// Invalid code.
					Log.w("vk", "lzw exit "+(code>avail)+", "+(code==endOfInformation));
					break;
				}
				if (code == clear) {
					// Reset decoder.
					Log.i("vk", "clear "+avail);
					code_size = dataSize + 1;
					code_mask = (1 << code_size) - 1;
					avail = clear + 2;
					oldcode = -1;
					Log.i("vk", "after clear "+avail);
					continue;
				}

				// The first code after the start or after a clear is a root entry: it is output as
				// it stands and adds no table entry.
				if (oldcode == -1) {
					pixelStack[top++] = suffix[code];
					oldcode = code;
					inCode = code;
					continue;
				}

				int command = code;
				// A code equal to the next free slot means the string of oldcode plus its own
				// first byte, and inCode still holds that first byte from the previous pass.
				if (code == avail) {
					// The code is not in the table yet.
					pixelStack[top++] = (byte) inCode;
					code = oldcode;
				}

				while (code > clear) {
					if (top >= MAX_STACK_SIZE) {
						Log.w("vk", "pixel stack overflow "+top);
						break decode;
					}
					pixelStack[top++] = suffix[code];
					code = prefix[code];
				}

				inCode = suffix[code] & 0xFF;

				// Add the new entry to the table.
				if (avail >= MAX_STACK_SIZE) {
					Log.w("vk", "available >= MAX_STACK_SIZE "+avail);
					break;
				}
				pixelStack[top++] = (byte) inCode;
				prefix[avail] = (short) oldcode;
				suffix[avail] = (byte) inCode;

				avail++;
				// Codes widen when avail reaches a power of two: at dataSize 8, avail 512 with
				// mask 511 gives 10-bit codes and mask 1023.
				if ((avail & code_mask) == 0 && avail < MAX_STACK_SIZE) {
					code_size++;
					code_mask += avail;
				}

				oldcode = command;
			}

			// Pop a pixel off the pixel stack.
			top--;
			bout.write(pixelStack[top]);
			pi++;
		}
		// Pad the output with zeros up to npix pixels.
		for(int i=pi;i<npix;i++)
			bout.write(0);
		return bout.toByteArray();
	}
}
