/*
 * Checks navigation from MainActivity's side menu and logout from the settings screen, against an
 * ApiStub server started once for the class. setUp points the app at the server and stores a
 * session for uid 1, so MainActivity opens the home screen with the menu instead of login.
 * menuList reaches the menu's ListView through the decor view's first child. Each menu click is
 * judged by the intent it starts, not by running the target screen.
 */
package com.syvitix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvitix.android.fragments.SettingsFragment;
import com.syvitix.android.ui.MenuOverlayView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** The side menu: each item opens its screen; settings opened from it can log out. */
@RunWith(RobolectricTestRunner.class)
public class CoreMenuTest{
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
		// The session must be saved before any activity is built, or MainActivity would start
		// login first.
		Auth.setData("token", "secret", 1, false);
	}

	private static ListView menuList(android.app.Activity a){
		// Relies on MenuOverlayView being installed as the first child of the decor view.
		MenuOverlayView menu=(MenuOverlayView)((ViewGroup)a.getWindow().getDecorView()).getChildAt(0);
		return menu.getListView().list;
	}

	@Test
	public void everyItemOpensItsScreen() throws Exception{
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list=menuList(main);
		// header (item 0), search, then items 1..10
		String[] screens={"ProfileFragment", null, "NewsFragment", "FeedbackFragment", "DialogsFragment", "FriendsFragment", "GroupsFragment",
				"PhotoAlbumsListFragment", "VideoListFragment", "AudioListFragment", "FaveFragment", "_settings"};
		for(int pos=0;pos<screens.length;pos++){
			// getNextStartedActivity removes each intent as it reads it, so every round sees only
			// the intent started by its own click.
			list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
			Intent it=shadowOf(main).getNextStartedActivity();
			if(screens[pos]==null){
				assertEquals(QuickSearchActivity.class.getName(), it.getComponent().getClassName());
				continue;
			}
			assertEquals(FragmentWrapperActivity.class.getName(), it.getComponent().getClassName());
			assertEquals(screens[pos], it.getStringExtra("class"));
			if(!"_settings".equals(screens[pos]))
				Class.forName("com.syvitix.android.fragments."+screens[pos]);
		}
	}

	@Test
	public void logoutFromSettingsInWrapper() throws Exception{
		// With class _settings the wrapper hosts SettingsFragment under the tag content, which the
		// next line looks up.
		final FragmentWrapperActivity w=Robolectric.buildActivity(FragmentWrapperActivity.class,
				new Intent().putExtra("class", "_settings")).setup().get();
		SettingsFragment f=(SettingsFragment)w.getFragmentManager().findFragmentByTag("content");
		assertNotNull(f);
		Preference logOut=f.findPreference("logOut");
		// Calls the listener directly instead of clicking a preference row; the confirmation alert
		// it shows then performs the logout from its positive button.
		logOut.getOnPreferenceClickListener().onPreferenceClick(logOut);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CoreTestSupport.waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return shadowOf(w).peekNextStartedActivity()!=null;
			}
		});
		Intent restart=shadowOf(w).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TASK makes the restarted MainActivity replace the whole task; uid 0
		// and the missing access_token confirm the session was cleared.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK)!=0);
		assertEquals(0, Global.uid);
		assertEquals(null, w.getSharedPreferences((String) null, 0).getString("access_token", null));
	}
}
