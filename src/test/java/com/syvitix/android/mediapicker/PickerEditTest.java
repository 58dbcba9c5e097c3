/*
 * Checks the picker's editing tools on one shared photo, each ending in a completed result. The
 * tools tested are a caption typed into a dialog, a square crop that the single-photo send screen
 * also renders and uploads, and a filter tap that finds no OpenGL and shows a toast. Each test
 * opens the viewer with openShared, works the footer by view id and settles the main looper before
 * asserting; complete reads the first entry of the result's image list.
 */
package com.syvitix.android.mediapicker;

import static com.syvitix.android.mediapicker.PickerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.android.Auth;
import com.syvitix.android.R;
import com.syvitix.android.SendSinglePhotoActivity;
import com.syvitix.android.UploaderService;
import com.syvitix.android.mediapicker.providers.LruCacheProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

import stub.ApiStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w720dp-h1280dp")
public class PickerEditTest{
	private GalleryPickerActivity openShared(File f) throws Exception{
		return openViewer(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
	}

	/**
	 * Footer 292 finishes the picker with RESULT_OK, and the edited image's string is the first
	 * entry of "images".
	 */
	private String complete(GalleryPickerActivity a) throws Exception{
		clickFooter(a.getWindow().getDecorView(), 292);
		settle();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getStringArrayListExtra("images").get(0);
	}

	@Test
	public void captionIsDrawnOverThePhotoAndReturned() throws Exception{
		final GalleryPickerActivity a=openShared(photo("Download", "t.jpg", 800, 600, 0xff3070c0));
		View root=a.getWindow().getDecorView();
		// Footer 322 opens the caption dialog, whose first child view is the text field used
		// below.
		clickFooter(root, 322);
		AlertDialog box=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.picker_caption_title), shadowOf(box).getTitle());
		EditText text=(EditText)((ViewGroup)shadowOf(box).getView()).getChildAt(0);
		settle();
		// A pasted text past the limit is cut to it.
		((ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, new String(new char[200]).replace('\0', 'a')));
		text.onTextContextMenuItem(android.R.id.paste);
		// 200 pasted characters come out as 176.
		assertEquals(176, text.getText().length());
		text.setText("Sunset over the bay");
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Sunset over the bay", a.getGalleryContext().currentImage.getStyle().getText());
		screenshot(root, "picker_viewer");

		String result=complete(a);
		assertTrue(result, result.startsWith("impick://") && result.contains("text="+Uri.encode("Sunset over the bay")));
	}

	@Test
	public void squareCropIsAppliedAndReturned() throws Exception{
		final GalleryPickerActivity a=openShared(photo("Download", "s.jpg", 640, 480, 0xff30c070));
		View root=a.getWindow().getDecorView();
		// Footer 321 opens the crop; the complete button's caption, 289's second child, then reads
		// the crop-apply label in upper case, and clicking 289 applies the crop.
		clickFooter(root, 321);
		settle();
		assertEquals(a.getString(R.string.picker_crop_apply).toUpperCase(), ((TextView)((ViewGroup)root.findViewById(289)).getChildAt(1)).getText().toString());
		clickFooter(root, 289);
		// The crop is applied off the main thread, so this waits for the image to be styled with
		// equal crop width and height.
		waitFor(() -> a.getGalleryContext().currentImage.getIsStyled() && a.getGalleryContext().currentImage.getCropWidth()==a.getGalleryContext().currentImage.getCropHeight());
		settle();
		// A 640x480 photo cropped square keeps its short side, so the rendered image is 480 wide.
		assertEquals(480, a.getGalleryContext().currentImage.getImageData().get().getWidth());

		String result=complete(a);
		assertTrue(result, result.startsWith("impick://") && result.contains("crop="));

		// "Add photo" in an album goes on to the upload screen: it shows the styled preview, and
		// Send uploads the rendered square.
		ApiStub stub=new ApiStub(new File("stubs/data")).start();
		try{
			// The send screen and the upload service reach the local stub through the api_url
			// preference; Auth.setData gives them a login.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("api_url", stub.getBaseUrl()).commit();
			Auth.setData("token", "secret", 1, false);
			HashMap<String, String> req=new HashMap<String, String>();
			req.put("aid", "10");
			final SendSinglePhotoActivity send=Robolectric.buildActivity(SendSinglePhotoActivity.class, new Intent().putExtra("file", result).putExtra("req_params", req)).setup().get();
			waitFor(() -> ((ImageView)send.findViewById(R.id.photo_image)).getDrawable()!=null);
			screenshot(send.getWindow().getDecorView(), "picker_send_single");
			((View)send.getWindow().getDecorView().findViewById(R.id.ab_done_text).getParent()).performClick();
			// Answers are registered after Send but before the service runs, because the requests
			// only go out in handleIntent below.
			stub.answer("photos.getUploadServer", "{\"response\":{\"upload_url\":\"{base}/upload/photo\"}}");
			stub.answer("photos.save", "{\"response\":[]}");
			// The upload service runs on this thread from the intent the send screen started, so
			// its requests are done when the next line reads them.
			Robolectric.buildIntentService(UploaderService.class, shadowOf(send).getNextStartedService()).create().handleIntent();
			byte[] sent=stub.lastRequest("upload/photo").files.values().iterator().next();
			Bitmap b=BitmapFactory.decodeByteArray(sent, 0, sent.length);
			assertEquals(b.getWidth(), b.getHeight());
		}finally{
			// Stopping in finally frees the stub even when an assertion fails.
			stub.stop();
		}
	}

	/**
	 * Robolectric runs no OpenGL ES. With EGL's native methods answering nothing (as on a device
	 * without a matching config), the first filter tap finds no GL, and ends in the picker's own
	 * "not supported" toast with the image left unfiltered.
	 */
	@Test
	
	public void filterTapWithoutGlShowsNotSupported() throws Exception{
		ConfigurationInfo gl=new ConfigurationInfo();
		// 0x20000 is OpenGL ES 2.0 in the device configuration's encoding, so the picker goes on
		// to try EGL.
		gl.reqGlEsVersion=0x20000;
		shadowOf((ActivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		final GalleryPickerActivity a=openShared(photo("Download", "f.jpg", 640, 480, 0xff40a040));
		View root=a.getWindow().getDecorView();
		// Footer 320 shows the filters strip.
		clickFooter(root, 320);
		settle();
		assertEquals(View.VISIBLE, a.getFiltersView().getVisibility());
		tap(a.getFiltersView().findViewById(3));
		waitFor(() -> ShadowToast.getLatestToast()!=null);
		assertEquals(a.getString(R.string.picker_filters_unsupported), ShadowToast.getTextOfLatestToast());
		settle();
		assertFalse(a.getGalleryContext().currentImage.getIsStyled());
		// The preview for filter 3 sits in the LRU cache even though applying the filter failed.
		assertTrue("previews are kept where they are looked up", LruCacheProvider.instance().isCached(LruCacheProvider.instance().getFilterPreviewCacheKey(3)));

		// Clearing the toasts lets the next assertion prove that a second filter tap shows the
		// message again.
		ShadowToast.reset();
		tap(a.getFiltersView().findViewById(5));
		settle();
		assertEquals(a.getString(R.string.picker_filters_unsupported), ShadowToast.getTextOfLatestToast());
	}
}
