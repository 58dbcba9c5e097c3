/*
 * Walks the documents screen end to end against an ApiStub server. It opens one's own profile
 * through FeedbackTestSupport.openFromMenu, picks the documents menu item and builds the
 * FragmentWrapperActivity that item starts. It then checks the list loaded from execute.getDocs,
 * that a tap opens the file URL, that delete asks first and sends docs.delete, and that adding
 * runs through DocumentChooserActivity, a content Uri, UploaderService, the upload URL and
 * docs.save. Each wait re-lays out the window so list rows exist before they are read.
 */
package com.syvitix.android;

import static com.syvitix.android.FeedbackTestSupport.find;
import static com.syvitix.android.FeedbackTestSupport.layout;
import static com.syvitix.android.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** Documents, opened from one's own profile: the list, open, delete with confirmation, add through the chooser and the upload service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackDocumentsTest{
	private static ApiStub stub;

	@BeforeClass
	public static void startStub(){
		stub=new ApiStub(new File("stubs/data")).start();
	}

	@AfterClass
	public static void stopStub(){
		stub.stop();
	}

	/**
	 * Builds one document item of 20480 bytes; the {base} in its URL is replaced with the server's
	 * base URL, as the later assertion on the opened address shows.
	 */
	private static String doc(int id, String title, String ext){
		return "{\"id\":"+id+",\"owner_id\":1,\"title\":\""+title+"\",\"size\":20480,\"ext\":\""+ext+"\",\"url\":\"{base}/files/"+title+"\"}";
	}

	private static ListView list(Activity a){
		return find(a.findViewById(R.id.fragment_wrapper), ListView.class);
	}

	/**
	 * The window is laid out first because ListView creates its rows only during layout; with no
	 * rows yet it returns null, which keeps the polling condition false.
	 */
	private static String firstTitle(Activity a){
		layout(a);
		ListView l=list(a);
		return l.getChildCount()==0 ? null : ((TextView)l.getChildAt(0).findViewById(R.id.docs_item_title)).getText().toString();
	}

	@Test
	public void openDeleteAndAdd() throws Exception{
		stub.answer("docs.delete", "{\"response\":1}");
		// An empty wall lets the profile screen load without any posts.
		stub.answer("wall.get", "{\"response\":{\"count\":0,\"items\":[]}}");
		stub.answer("execute.getDocs", "{\"response\":{\"count\":2,\"items\":["+doc(11, "report.pdf", "pdf")+","+doc(12, "photo.gif", "gif")+"]}}");
		Bundle args=new Bundle();
		args.putInt("id", 1);
		Activity profile=FeedbackTestSupport.openFromMenu(stub, "ProfileFragment", args);
		shadowOf(profile).clickMenuItem(R.id.profile_docs);
		final Activity a=Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return "report.pdf".equals(firstTitle(a));
			}
		});
		// owner_id 1 matches the id passed to the profile.
		assertEquals("1", stub.lastRequest("execute.getDocs").params.get("owner_id"));
		// The info line starts with the extension followed by the size of 20480 bytes, shown
		// beginning with 20.
		assertTrue(((TextView)list(a).getChildAt(0).findViewById(R.id.docs_item_info)).getText().toString().startsWith("pdf, 20"));
		CoreTestSupport.screenshot(a, "documents");
		ListView l=list(a);
		// a tap opens the document
		l.performItemClick(l.getChildAt(0), 0, 0);
		Intent view=shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(stub.getBaseUrl()+"/files/report.pdf", view.getDataString());
		// a long press offers download and delete; delete asks first
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(1), 1, 1);
		AlertDialog menu=ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the long-press menu is delete, and it opens the confirmation alert read next.
		shadowOf(menu).clickOnItem(1);
		AlertDialog confirm=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this document?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				layout(a);
				// The adapter count includes footers, so one remaining document shows as 1 plus
				// the footer count.
				return stub.lastRequest("docs.delete")!=null && list(a).getAdapter().getCount()==1+list(a).getFooterViewsCount();
			}
		});
		assertEquals("12", stub.lastRequest("docs.delete").params.get("doc_id"));
		// add: the system picker hands back a content Uri that its provider names; the upload service sends it, the new document comes first
		shadowOf(a).clickMenuItem(R.id.add);
		Intent choose=shadowOf(a).getNextStartedActivity();
		assertEquals(DocumentChooserActivity.class.getName(), choose.getComponent().getClassName());
		// The documents screen asks the chooser to start with no_my set.
		assertTrue(choose.getBooleanExtra("no_my", false));
		Activity chooser=Robolectric.buildActivity(DocumentChooserActivity.class, choose).setup().get();
		Intent getContent=shadowOf(chooser).getNextStartedActivity();
		Uri picked=Uri.parse("content://com.android.externalstorage.documents/document/msf%3A1042");
		// The cursor answers any column with the file name, so whichever column the chooser asks
		// for the name returns trip-notes.pdf.
		shadowOf(a.getContentResolver()).setCursor(picked, new BaseCursor(){
			public boolean moveToFirst(){
				return true;
			}
			public String getString(int column){
				return "trip-notes.pdf";
			}
			public void close(){}
		});
		// These bytes are what the upload service reads from the Uri; the last assertion finds
		// them in the upload under the file's name.
		shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("hello".getBytes("UTF-8")));
		shadowOf(chooser).receiveResult(getContent, Activity.RESULT_OK, new Intent().setData(picked));
		// The chooser returns a DocumentAttachment whose title keeps the full name and whose ext
		// comes out as pdf.
		DocumentAttachment pending=(DocumentAttachment)shadowOf(chooser).getResultIntent().getParcelableArrayListExtra("documents").get(0);
		assertEquals("trip-notes.pdf pdf", pending.title+" "+pending.ext);
		shadowOf(a).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		// Receiving the chosen documents makes the screen start UploaderService; the type extra it
		// carries is asserted as 4.
		Intent upload=shadowOf(a).getNextStartedService();
		assertEquals(4, upload.getIntExtra("type", 0));
		// These answers are registered only now, since nothing earlier requests them.
		stub.answer("docs.getUploadServer", "{\"response\":{\"upload_url\":\"{base}/upload/doc\"}}");
		stub.answer("docs.save", "{\"response\":["+doc(50, "trip-notes.pdf", "pdf")+"]}");
		UploaderService s=Robolectric.buildIntentService(UploaderService.class, upload).create().get();
		// onHandleIntent runs on the test thread, so the upload and docs.save are done before the
		// wait, which then only needs the list to show the new document first.
		s.onHandleIntent(upload);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return "trip-notes.pdf".equals(firstTitle(a));
			}
		});
		assertEquals("trip-notes.pdf", stub.lastRequest("docs.save").params.get("title"));
		assertEquals("hello", new String(stub.lastRequest("upload/doc").files.get("trip-notes.pdf"), "UTF-8"));
	}
}
