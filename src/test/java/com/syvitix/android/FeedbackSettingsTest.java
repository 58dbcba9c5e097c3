/*
 * Drives the settings screen under Robolectric against an ApiStub server that is started once for
 * the class and stopped after all its tests. Each test either logs in and builds an activity
 * itself or goes through FeedbackTestSupport.openFromMenu. It then finds the SettingsFragment by
 * its "content" tag and fires preference listeners directly. Afterwards it checks what the shadows
 * recorded: started activities, stopped services, dialogs and stored preferences. The
 * started-activity queue is consumed in order, so every click that starts a screen is followed by
 * exactly one read of it.
 */
package com.syvitix.android;

import static com.syvitix.android.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.syvitix.android.fragments.SettingsFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

import stub.ApiStub;

/** Settings (side menu item 10) and what they open: sync, lists, push, do-not-disturb, advanced settings, log out from the launcher's host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackSettingsTest{
	/**
	 * Shared by every test of the class; it is created in startStub and stopped in stopStub, so a
	 * test must not stop it.
	 */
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
	 * Calls the preference's click listener itself rather than performClick, so only the
	 * fragment's own handler runs; an unknown key or a preference without a listener throws
	 * NullPointerException.
	 */
	private static void click(SettingsFragment f, String key){
		Preference p=f.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	/**
	 * Pops the oldest recorded activity start and returns its class name; if nothing was started
	 * since the last read, it throws NullPointerException.
	 */
	private static String started(Activity a){
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void everyPreferenceDoesItsPart() throws Exception{
		// Written to the preferences file opened with a null name before the screen is built, so
		// it is already set when the fragment sets up its preferences; the useHTTPS check below
		// depends on it.
		RuntimeEnvironment.getApplication().getSharedPreferences((String)null, 0).edit().putBoolean("forceHTTPS", true).commit();
		Activity a=FeedbackTestSupport.openFromMenu(stub, "_settings", new Bundle());
		SettingsFragment f=(SettingsFragment)a.getFragmentManager().findFragmentByTag("content");
		CoreTestSupport.screenshot(a, "settings");
		// the sync choice goes through WelcomeActivity and its answer is shown
		click(f, "sync");
		Intent sync=shadowOf(a).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), sync.getComponent().getClassName());
		assertEquals("syncsettings", sync.getAction());
		// No WelcomeActivity actually runs, so its answer is fed back by hand; option 2 must turn
		// into the "Do not sync" summary.
		f.onActivityResult(SettingsFragment.REQUEST_SYNC_SETTINGS, Activity.RESULT_OK, new Intent().putExtra("option", 2));
		assertEquals("Do not sync", f.findPreference("sync").getSummary().toString());
		click(f, "newsBanned");
		assertEquals(NewsfeedBanlistActivity.class.getName(), started(a));
		click(f, "blacklist");
		assertEquals(BlacklistActivity.class.getName(), started(a));
		click(f, "advanced");
		assertEquals(SettingsAdvancedActivity.class.getName(), started(a));
		click(f, "about");
		assertEquals(a.getString(R.string.about_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// push on stops the long-poll service
		click(f, "startc2dm");
		// Stopped services are kept in a queue separate from started activities, so the earlier
		// activity reads do not disturb this one.
		assertEquals(LongPollService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
		// HTTPS cannot be turned off while the account demands it
		assertFalse(f.findPreference("useHTTPS").isEnabled());
		assertNotNull(f.findPreference("notifyRingtone").getSummary());
		// the notification types open their choice dialog; restart is offered (a tap ends the process, so it is not tapped here)
		Preference types=f.findPreference("notifyTypes");
		// The notification types preference opens a dialog through performClick on the screen
		// instead of through a click listener, so click() would not work here.
		types.performClick(f.getPreferenceScreen());
		assertTrue(((DialogPreference)types).getDialog().isShowing());
		assertNotNull(f.findPreference("restart").getOnPreferenceClickListener());
		// do not disturb for an hour, then cancel
		PreferenceCategory cat=(PreferenceCategory)f.findPreference("cat_notify");
		assertNull(cat.findPreference("dnd_cancel"));
		click(f, "dnd_hour");
		long before=System.currentTimeMillis();
		// Item 1 of the duration dialog must set an end one hour ahead; bracketing with the time
		// before the click and the time after it, each plus 3600000 ms, checks this without a
		// fixed clock.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		long end=PreferenceManager.getDefaultSharedPreferences(a).getLong("dnd_end", 0);
		assertTrue(end>=before+3600000 && end<=System.currentTimeMillis()+3600000);
		// While an end time is stored, the category swaps the dnd_hour entry for dnd_cancel, and
		// cancelling swaps it back.
		assertNull(cat.findPreference("dnd_hour"));
		assertNotNull(cat.findPreference("dnd_cancel"));
		click(f, "dnd_cancel");
		// The default of -1 tells a stored 0 apart from a removed key, so this proves cancel
		// writes 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(a).getLong("dnd_end", -1));
		assertNotNull(cat.findPreference("dnd_hour"));
	}

	@Test
	public void logOutFromTheLaunchersHost() throws Exception{
		// The app is pointed at the stub and logged in as uid 1 before MainActivity is built, so
		// the log out has a session to drop.
		CoreTestSupport.pointAt(stub);
		Auth.setData("token", "secret", 1, false);
		// a menu pick that is not from the list opens the screen in MainActivity (FragmentWrapperActivity.openFromMenu)
		final MainActivity main=Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("class", "_settings").putExtra("args", new Bundle())).setup().get();
		SettingsFragment f=(SettingsFragment)main.getFragmentManager().findFragmentByTag("content");
		click(f, "logOut");
		// The positive button confirms log out; the restart follows later, off the main looper's
		// immediate run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				// peek leaves the intent in the queue, so the read right after the wait still gets
				// it.
				return shadowOf(main).peekNextStartedActivity()!=null;
			}
		});
		Intent restart=shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// A restarted MainActivity with FLAG_ACTIVITY_CLEAR_TASK, a uid reset to 0 and the old
		// activity finishing together show that the session was dropped.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK)!=0);
		assertEquals(0, Global.uid);
		assertTrue(main.isFinishing());
	}

	@Test
	public void advancedSettings() throws Exception{
		CoreTestSupport.pointAt(stub);
		Auth.setData("token", "secret", 1, false);
		SettingsAdvancedActivity a=Robolectric.buildActivity(SettingsAdvancedActivity.class).setup().get();
		assertEquals(a.getString(R.string.sett_advanced), a.getTitle().toString());
		CoreTestSupport.screenshot(a, "settings_advanced");
		// no hardware keyboard and no tablet: those two options are gone
		assertNull(a.findPreference("sendByEnter"));
		assertNull(a.findPreference("forceTabletUI"));
		Preference p=a.findPreference("clearAudioCache");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		AlertDialog confirm=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.clear_audio_cache_confirm), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the confirm dialog close and the progress dialog open; without it
		// getLatestAlertDialog could still return the confirm dialog.
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog progress=ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress!=confirm);
		// The progress dialog closes when clearing ends; if it never closes, waitFor fails with an
		// AssertionError after 300 rounds.
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return !progress.isShowing();
			}
		});
		p=a.findPreference("clearImageCache");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		// The image cache clears with no confirm step, so the latest dialog right after the click
		// is already its progress dialog.
		final AlertDialog progress2=ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress2!=progress);
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				return !progress2.isShowing();
			}
		});
	}
}
