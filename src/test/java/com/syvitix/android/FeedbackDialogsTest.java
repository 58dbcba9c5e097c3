/*
 * Tests two activities that show nothing but a dialog. ReportContentActivity lists reasons, sends
 * the chosen one to wall.reportPost on an ApiStub server and finishes with a toast.
 * NotificationActivity shows a title and an HTML message and, when confirmed, opens its link with
 * ACTION_VIEW and finishes. The server is started once for the class; only the report test points
 * the app at it and stores a session.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** The dialog-only screens: reporting content and the notification popup. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogsTest{
	private static ApiStub stub;

	@BeforeClass
	public static void startStub(){
		stub=new ApiStub(new File("stubs/data")).start();
	}

	@AfterClass
	public static void stopStub(){
		stub.stop();
	}

	@Test
	public void reportAPost() throws Exception{
		CoreTestSupport.pointAt(stub);
		Auth.setData("token", "secret", 1, false);
		// The answer is registered before the activity is built, because the request goes out as
		// soon as a reason is picked.
		stub.answer("wall.reportPost", "{\"response\":1}");
		// as the post menu starts it (NewsView)
		final ReportContentActivity a=Robolectric.buildActivity(ReportContentActivity.class,
				new Intent().putExtra("ownerID", 1002).putExtra("itemID", 9).putExtra("type", "post")).setup().get();
		// The reasons list appears during setup, so it is already the latest dialog.
		AlertDialog reasons=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.report_content), shadowOf(reasons).getTitle().toString());
		// the second reason, "Insulting", is code 6
		shadowOf(reasons).clickOnItem(1);
		// Finishing signals that the request completed; the params and the toast are checked only
		// after that.
		FeedbackTestSupport.waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return a.isFinishing();
			}
		});
		ApiStub.Request r=stub.lastRequest("wall.reportPost");
		// The ownerID and itemID extras reach the API as owner_id and post_id.
		assertEquals("1002", r.params.get("owner_id"));
		assertEquals("9", r.params.get("post_id"));
		assertEquals("6", r.params.get("reason"));
		assertEquals(a.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationDialogOpensItsLink(){
		NotificationActivity a=Robolectric.buildActivity(NotificationActivity.class, new Intent().putExtra("title", "News")
				.putExtra("message", "Your <b>photo</b> was liked").putExtra("link", "vkontakte://vk.com/id1001")).setup().get();
		AlertDialog dlg=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("News", shadowOf(dlg).getTitle().toString());
		// The <b> markup is rendered rather than shown, leaving plain text.
		assertEquals("Your photo was liked", shadowOf(dlg).getMessage().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets work posted by the click run before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent view=shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("vkontakte://vk.com/id1001", view.getDataString());
		assertTrue(a.isFinishing());
	}
}
