/*
 * Static helpers used by the GL filter code to read shader sources and texture bitmaps from app
 * assets and to drain the GL error queue. Assets are opened through the application context, and
 * shader paths start from the filters folder.
 */
package com.syvitix.android.mediapicker.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.syvitix.android.mediapicker.providers.AssetsProvider;
import com.syvitix.android.mediapicker.providers.ResourceProvider;
import com.syvitix.android.mediapicker.utils.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class ResourceLoader {
	static boolean checkGlError(String op) {
		int error, errors = 0;
		// Reads glGetError until GL_NO_ERROR, stopping after 20 so a context that keeps reporting
		// errors cannot loop forever; returns true if any error was seen.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Loggable.GLError("%s - glError %d %016X", op, errors, error);
			errors++;
			if (errors >= 20) {
				Loggable.GLError("%s - too much errors", op);
				break;
			}
		}
		if(errors == 0) {
			Loggable.GLVerbose("%s - no errors", op);
		} else {
			Loggable.GLWarn("%s - %s error%s", op, (errors == 1 ? "one" : String.valueOf(errors)), (errors == 1 ? "" : "s"));
		}

		return errors > 0;
	}

	static String getCommonShader(String string) throws IOException {
		return streamToString(ResourceProvider.getApplicationContext().getAssets().open(new StringBuilder(String.valueOf(AssetsProvider.getFiltersFolder())).append("common/").append(string).toString()));
	}

	static String getFilterShader(String string) throws IOException {
		// "normal" is read from the common folder, e.g. "normal" gives <folder>common/normal.fsh
		// and "pro" gives <folder>pro/pro.fsh.
		return streamToString(ResourceProvider.getApplicationContext().getAssets().open(new StringBuilder(String.valueOf(AssetsProvider.getFiltersFolder())).append(string.equals("normal") ? "common" : string).append("/").append(string).append(".fsh").toString()));
	}

	static Bitmap getFilterTexture(String string) throws IOException {
		InputStream is = null;
		Bitmap bmp = null;
		is = ResourceProvider.getApplicationContext().getAssets().open(string);
		try {
			bmp = BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
		return bmp;
	}

	static Bitmap getMutableBitmap(byte[] array) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		return BitmapFactory.decodeByteArray(array, 0, array.length, options);
	}

	private static String streamToString(InputStream in) throws IOException {
		// The \A delimiter makes the whole stream a single token; an empty stream yields null.
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String data = s.hasNext() ? s.next() : null;
		in.close();
		return data;
	}
}
