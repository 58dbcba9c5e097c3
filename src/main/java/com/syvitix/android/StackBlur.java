package com.syvitix.android;

import android.graphics.Bitmap;

/**
 * Blurs a mutable bitmap in place: a horizontal then a vertical pass, each weighting the
 * neighbours within radius by a triangle (radius+1 at the centre, 1 at the edge).
 */
public class StackBlur {

	public static void blurBitmap(Bitmap bmp, int radius){
		if(radius<1)
			return;
		int w=bmp.getWidth(), h=bmp.getHeight();
		int[] px=new int[w*h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		int[] tmp=new int[w*h];
		pass(px, tmp, w, h, 1, w, radius);
		pass(tmp, px, h, w, w, 1, radius);
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}

	/**
	 * Blurs lines of len pixels, step apart within a line and lineStep apart between lines.
	 */
	private static void pass(int[] src, int[] dst, int len, int lines, int step, int lineStep, int radius){
		for(int l=0;l<lines;l++){
			int base=l*lineStep;
			for(int i=0;i<len;i++){
				int a=0, r=0, g=0, b=0, sum=0;
				for(int k=-radius;k<=radius;k++){
					int j=Math.min(len-1, Math.max(0, i+k));
					int wgt=radius+1-Math.abs(k);
					int c=src[base+j*step];
					a+=(c>>>24)*wgt;
					r+=((c>>16)&0xff)*wgt;
					g+=((c>>8)&0xff)*wgt;
					b+=(c&0xff)*wgt;
					sum+=wgt;
				}
				dst[base+i*step]=((a/sum)<<24) | ((r/sum)<<16) | ((g/sum)<<8) | (b/sum);
			}
		}
	}
}
