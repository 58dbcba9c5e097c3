package com.syvitix.android.mediapicker;

import static com.syvitix.android.mediapicker.PickerTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.syvitix.android.mediapicker.providers.GalleryPickerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The styled-image helpers, called as the upload service and the single-photo screen call them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerProviderTest{
	@Test
	public void styledResultIsRenderedToAJpeg() throws Exception{
		File f=photo("Download", "p.jpg", 800, 600, 0xff4060a0);
		// The crop spans x 100 to 700 of the 800x600 photo, a 600 square that halving brings to
		// 300.
		String styled="impick://"+f.getAbsolutePath()+"?text="+Uri.encode("Hello")+"&crop="+Uri.encode("100.0,0.0,700.0,600.0,800.0,600.0,1.0,0.0,0.0")+"&image_id=-7&orientation=0&temp=1";
		GalleryPickerProvider gp=GalleryPickerProvider.instance();
		assertEquals(Uri.fromFile(f), GalleryPickerProvider.getOriginalUri(styled));
		assertTrue(gp.getNeedUseStyledThumb(styled));
		assertFalse(gp.getNeedUseStyledThumb(Uri.fromFile(f).toString()));

		File out=new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.jpg");
		String path=gp.getPathForStyledImage(styled, gp.getSuggestedSizeLimit(styled, 1280), 90, out.getAbsolutePath());
		assertEquals(out.getAbsolutePath(), path);
		// Decoded at half size for this screen's size limit (640), then cut to the middle square.
		Bitmap b=BitmapFactory.decodeFile(path);
		assertEquals(300, b.getWidth());
		assertEquals(300, b.getHeight());
		assertNotEquals("the caption's shade darkens the bottom", b.getPixel(150, 5), b.getPixel(150, 297));
	}
}
