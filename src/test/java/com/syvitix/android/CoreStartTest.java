/*
 * Covers how MainActivity starts, against an ApiStub server. With no session it asks LoginActivity
 * for a result, and after a successful login it finishes and starts a new instance of itself as
 * the home screen. With a saved session the application restores uid in onCreate and home opens
 * directly. assertHome counts as home a MenuOverlayView at the decor root plus a NewsFragment
 * tagged news.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvitix.android.fragments.NewsFragment;
import com.syvitix.android.ui.MenuOverlayView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** The start: launcher logged out -> login; after login home with the side menu; a saved session skips login. */
@RunWith(RobolectricTestRunner.class)
public class CoreStartTest{
	private static ApiStub stub;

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
	}

	private static void assertHome(MainActivity home){
		assertTrue(((ViewGroup)home.getWindow().getDecorView()).getChildAt(0) instanceof MenuOverlayView);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("news") instanceof NewsFragment);
	}

	@Test
	public void loggedOutLoginThenHomeWithMenu() throws Exception{
		final MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		// startActivityForResult is recorded both in the for-result queue and in the plain started
		// queue; the next line drops the login intent from the plain one, so the pop after
		// receiveResult returns the home intent.
		ShadowActivity.IntentForResult login=shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		shadowOf(main).getNextStartedActivity();

		final LoginActivity la=Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		((EditText)la.findViewById(R.id.auth_login)).setText("user@example.com");
		((EditText)la.findViewById(R.id.auth_pass)).setText("secret1");
		la.findViewById(R.id.auth_btn).performClick();
		CoreTestSupport.waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return la.isFinishing();
			}
		});
		// Returns the login result by hand; MainActivity then starts itself again and finishes, as
		// the next lines check.
		shadowOf(main).receiveResult(login.intent, shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());
		Intent homeIntent=shadowOf(main).getNextStartedActivity();
		assertTrue(main.isFinishing());
		MainActivity home=Robolectric.buildActivity(MainActivity.class, homeIntent).setup().get();
		// No started intent means the rebuilt MainActivity did not send the user back to login.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertHome(home);
	}

	@Test
	public void savedSessionSkipsLogin(){
		Auth.setData("token", "secret", 1, false);
		// a new process: the application restores the session
		Global.uid=0;
		((VKApplication)RuntimeEnvironment.getApplication()).onCreate();
		assertEquals(1, Global.uid);
		MainActivity home=Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertHome(home);
	}
}
