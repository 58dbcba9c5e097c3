/*
 * Drives LoginActivity end to end against an ApiStub HTTP server started once for the class. setUp
 * points the app's API and OAuth URLs at the server, clears its recorded requests and builds a
 * fresh activity. Each test fills the two fields through submit, polls the main looper with
 * CoreTestSupport.waitFor until the background result posts back, then checks Global.uid, the
 * activity result and what the server recorded. The validation test feeds the redirect address
 * fetched from the server into ValidationActivity, then returns its result to the login screen.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** The login screen against the stand-in's /token. */
@RunWith(RobolectricTestRunner.class)
public class CoreLoginTest{
	/**
	 * Shared by all tests; because setUp clears its requests, lastRequest only sees requests made
	 * by the current test.
	 */
	private static ApiStub stub;
	private LoginActivity login;

	@BeforeClass
	public static void startStub(){
		stub=new ApiStub(new File("stubs/data")).start();
	}

	@AfterClass
	public static void stopStub(){
		stub.stop();
	}

	@Before
	public void setUp(){
		CoreTestSupport.pointAt(stub);
		stub.clearRequests();
		// setup() runs create, start and resume, so the layout and the fields looked up by submit
		// already exist.
		login=Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private void submit(String user, String pass){
		((EditText)login.findViewById(R.id.auth_login)).setText(user);
		((EditText)login.findViewById(R.id.auth_pass)).setText(pass);
		login.findViewById(R.id.auth_btn).performClick();
	}

	private static void waitFinished(final Activity a) throws Exception{
		CoreTestSupport.waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return a.isFinishing();
			}
		});
	}

	@Test
	public void rightPasswordLogsIn() throws Exception{
		submit("user@example.com", "secret1");
		waitFinished(login);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(1, Global.uid);
		assertEquals("secret1", stub.lastRequest("token").params.get("password"));
		// the name for the menu and settings comes from users.get
		assertEquals("Alex Example", login.getSharedPreferences((String) null, 0).getString("username", null));
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception{
		submit("user@example.com", "nope");
		// Waits only until the error alert appears; the checks after it rely on the failed attempt
		// having finished, leaving the button re-enabled and uid at 0.
		CoreTestSupport.waitFor(new Callable<Boolean>(){
			public Boolean call(){
				// the progress dialog is an AlertDialog too: wait for the error alert itself
				AlertDialog dlg=ShadowAlertDialog.getLatestAlertDialog();
				return dlg!=null && shadowOf(dlg).getMessage()!=null && shadowOf(dlg).getMessage().toString().contains("Username or password is incorrect");
			}
		});
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.auth_btn).isEnabled());
		assertEquals(0, Global.uid);
	}

	@Test
	public void emptyFieldSendsNothing() throws Exception{
		submit("user@example.com", "");
		// A fixed pause stands where there is no event to wait for: any request would have 300 ms
		// to reach the server before the test asserts that none did.
		Thread.sleep(300);
		assertNull(stub.lastRequest("token"));
		assertTrue(login.findViewById(R.id.auth_btn).isEnabled());
	}

	@Test
	public void validationResultCompletesLogin() throws Exception{
		// For this account the login does not finish; it starts ValidationActivity for a result,
		// which the wait below expects.
		submit("check@example.com", "secret2");
		CoreTestSupport.waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return shadowOf(login).peekNextStartedActivityForResult()!=null;
			}
		});
		ShadowActivity.IntentForResult v=shadowOf(login).getNextStartedActivityForResult();
		assertEquals(ValidationActivity.class.getName(), v.intent.getComponent().getClassName());
		// The page's final address, as the stand-in's validation page redirects (WebView loads nothing here)
		HttpURLConnection conn=(HttpURLConnection)new URL(v.intent.getStringExtra("url")).openConnection();
		// Redirects are not followed so the Location header of the first response can be read;
		// getHeaderField sends the request.
		conn.setInstanceFollowRedirects(false);
		String end=conn.getHeaderField("Location");
		ValidationActivity va=Robolectric.buildActivity(ValidationActivity.class, v.intent).setup().get();
		WebView web=findWebView(va);
		// Handing the final address to the WebViewClient does what a real page load would do; the
		// client reads it, sets a result carrying user_id and finishes.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, end);
		assertTrue(va.isFinishing());
		Intent data=shadowOf(va).getResultIntent();
		assertEquals(2, data.getIntExtra("user_id", 0));

		// Activities built separately are not linked here, so the result is delivered to the login
		// screen by hand together with the original request intent.
		shadowOf(login).receiveResult(v.intent, shadowOf(va).getResultCode(), data);
		waitFinished(login);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(2, Global.uid);
	}

	/**
	 * Expects the WebView to be the first child of the content frame; a different layout would
	 * throw a ClassCastException.
	 */
	private static WebView findWebView(Activity a){
		android.view.ViewGroup content=(android.view.ViewGroup)a.findViewById(android.R.id.content);
		return (WebView)content.getChildAt(0);
	}

	@Test
	public void forgotOpensRestore() throws Exception{
		login.findViewById(R.id.auth_forgot).performClick();
		ShadowActivity.IntentForResult r=shadowOf(login).getNextStartedActivityForResult();
		assertEquals(RestoreActivity.class.getName(), r.intent.getComponent().getClassName());
		// Registered before the restore screen is built so the canned answer is ready when the
		// request arrives.
		stub.answer("auth.restore", "{\"response\":{\"sid\":\"s1\"}}");
		RestoreActivity ra=Robolectric.buildActivity(RestoreActivity.class, r.intent).setup().get();
		// The restore screen's content holds a container whose child 0 is the phone field and
		// child 1 the submit button; the indices below depend on that order.
		android.view.ViewGroup ll=(android.view.ViewGroup)((android.view.ViewGroup)ra.findViewById(android.R.id.content)).getChildAt(0);
		((EditText)ll.getChildAt(0)).setText("+15550001");
		ll.getChildAt(1).performClick();
		// Both the request being recorded and an alert appearing are required, so the response has
		// been handled and not just sent.
		CoreTestSupport.waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return stub.lastRequest("auth.restore")!=null && ShadowAlertDialog.getLatestAlertDialog()!=null;
			}
		});
		assertEquals("+15550001", stub.lastRequest("auth.restore").params.get("phone"));
	}
}
