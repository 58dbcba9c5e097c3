package com.syvitix.android.cache;

import java.nio.charset.Charset;

/**
 * Reads the picture, artist and album from a raw ID3v2 tag (v2.2 to v2.4), starting at its
 * 10-byte "ID3" header. A missing or broken tag gives nulls.
 */
class ID3Parser {
	private byte[] albumArt;
	private String artist, album;

	ID3Parser(byte[] tag){
		try{
			parse(tag);
		}catch(Exception x){
			// A truncated tag keeps whatever frames were read before the cut.
		}
	}

	private void parse(byte[] tag){
		if(tag==null || tag.length<10 || tag[0]!='I' || tag[1]!='D' || tag[2]!='3')
			return;
		int version=tag[3];
		int end=Math.min(tag.length, 10+syncsafe(tag, 6));
		int pos=10;
		// An extended header (flag bit 6) is skipped.
		if((tag[5] & 0x40)!=0 && version>=3)
			pos+=version==4 ? syncsafe(tag, pos) : int32(tag, pos)+4;
		int idLen=version==2 ? 3 : 4, hdrLen=version==2 ? 6 : 10;
		while(pos+hdrLen<=end){
			String id=new String(tag, pos, idLen, Charset.forName("ISO-8859-1"));
			if(id.charAt(0)==0)
				break;
			int size;
			if(version==2)
				size=((tag[pos+3] & 0xff)<<16) | ((tag[pos+4] & 0xff)<<8) | (tag[pos+5] & 0xff);
			else if(version==4)
				size=syncsafe(tag, pos+4);
			else
				size=int32(tag, pos+4);
			int data=pos+hdrLen;
			if(size<=0 || data+size>end)
				break;
			if(id.equals("TPE1") || id.equals("TP1"))
				artist=text(tag, data, size);
			else if(id.equals("TALB") || id.equals("TAL"))
				album=text(tag, data, size);
			else if((id.equals("APIC") || id.equals("PIC")) && albumArt==null)
				albumArt=picture(tag, data, size, version==2);
			pos=data+size;
		}
	}

	private static int syncsafe(byte[] b, int p){
		return ((b[p] & 0x7f)<<21) | ((b[p+1] & 0x7f)<<14) | ((b[p+2] & 0x7f)<<7) | (b[p+3] & 0x7f);
	}

	private static int int32(byte[] b, int p){
		return ((b[p] & 0xff)<<24) | ((b[p+1] & 0xff)<<16) | ((b[p+2] & 0xff)<<8) | (b[p+3] & 0xff);
	}

	private static Charset charset(int enc){
		switch(enc){
			case 1: return Charset.forName("UTF-16");
			case 2: return Charset.forName("UTF-16BE");
			case 3: return Charset.forName("UTF-8");
			default: return Charset.forName("ISO-8859-1");
		}
	}

	/**
	 * Text frame: an encoding byte, then the text, maybe ending with a terminator.
	 */
	private static String text(byte[] b, int p, int size){
		String s=new String(b, p+1, size-1, charset(b[p]));
		int z=s.indexOf('\0');
		return (z>=0 ? s.substring(0, z) : s).trim();
	}

	/**
	 * Index just past the terminator of a string starting at p: one zero byte, or two aligned
	 * ones for UTF-16.
	 */
	private static int skipString(byte[] b, int p, int end, int enc){
		if(enc==1 || enc==2){
			while(p+1<end && (b[p]!=0 || b[p+1]!=0))
				p+=2;
			return p+2;
		}
		while(p<end && b[p]!=0)
			p++;
		return p+1;
	}

	/**
	 * APIC: encoding, MIME type (zero-ended), picture type, description, data. PIC (v2.2) has a
	 * 3-byte image format instead of the MIME type.
	 */
	private static byte[] picture(byte[] b, int p, int size, boolean v22){
		int end=p+size;
		int enc=b[p];
		int q=v22 ? p+4 : skipString(b, p+1, end, 0);
		q=skipString(b, q+1, end, enc);
		if(q>=end)
			return null;
		byte[] img=new byte[end-q];
		System.arraycopy(b, q, img, 0, img.length);
		return img;
	}

	byte[] getAlbumArt(){
		return albumArt;
	}

	String getArtist(){
		return artist;
	}

	String getAlbum(){
		return album;
	}
}
