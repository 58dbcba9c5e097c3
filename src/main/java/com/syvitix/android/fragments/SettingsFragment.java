/*
 * Builds the settings screen from an XML preference resource and wires its entries to actions:
 * logout, sync options, ban and block lists, push registration, restart, the ringtone summary and
 * a do-not-disturb timer. onCreate loads the entries, attaches click and change listeners, and
 * sets the starting summaries and which DND entry is visible. DND state is a single "dnd_end"
 * millisecond timestamp in the default shared preferences. setDnd and the cancel handler keep the
 * "dnd_hour" and "dnd_cancel" entries inside "cat_notify" in step with that timestamp, showing one
 * at a time. The chosen sync option comes back through onActivityResult under
 * REQUEST_SYNC_SETTINGS.
 */
package com.syvitix.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.c2dm.C2DMessaging;
import com.syvitix.android.Auth;
import com.syvitix.android.BlacklistActivity;
import com.syvitix.android.C2DM;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.LongPollService;
import com.syvitix.android.MainActivity;
import com.syvitix.android.NewsfeedBanlistActivity;
import com.syvitix.android.R;
import com.syvitix.android.SettingsAdvancedActivity;
import com.syvitix.android.VKAlertDialog;
import com.syvitix.android.VKApplication;
import com.syvitix.android.WelcomeActivity;

import java.util.Date;

public class SettingsFragment extends PreferenceFragment {

	/**
	 * Held as a field because this entry is removed from its category and added back later, and
	 * findPreference cannot find it while it is removed.
	 */
	private Preference cancelDndPref;
	private Preference dnd1Pref;
	private Preference dnd8Pref;
	/**
	 * Default shared preferences of the application context; they hold "dnd_end".
	 */
	private SharedPreferences prefs;
	public static final int REQUEST_SYNC_SETTINGS = 203;

	/**
	 * Asks for confirmation, then shows a progress dialog that cannot be cancelled while
	 * LongPollService.logOut(true) runs on a worker thread. After that it returns to the UI thread
	 * to dismiss the dialog and restart the app.
	 */
	private void confirmLogout() {
		new VKAlertDialog.Builder(getActivity()).setMessage(R.string.log_out_warning).setTitle(R.string.log_out).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog dlg = new ProgressDialog(getActivity());
				dlg.setMessage(getResources().getString(R.string.loading));
				dlg.show();
				dlg.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
				dlg.setCancelable(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						LongPollService.logOut(true);
						// UI work must go back to the main thread; the dialog is dismissed before
						// the restart so it does not outlive its window.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dlg.dismiss();
								MainActivity.restartAfterLogout(getActivity());
							}
						});
					}
				}).start();
			}
		}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Stores the end time in milliseconds, shows the cancel entry and hides the "dnd_hour" entry.
	 * The presence check stops the cancel entry from being added twice when DND is set again.
	 */
	private void setDnd(long time){
		prefs.edit().putLong("dnd_end", time).commit();
		PreferenceCategory cat=(PreferenceCategory) findPreference("cat_notify");
		if(cat.findPreference("dnd_cancel")==null)
			cat.addPreference(cancelDndPref);
		// langDate is given seconds, so the millisecond time is divided by 1000 and cast to int.
		cancelDndPref.setSummary(getResources().getString(R.string.sett_dnd_desc, Global.langDate(getResources(), (int) (time / 1000L))));
		cat.removePreference(dnd1Pref);
	}

	/**
	 * Each list index maps to a fixed offset from now, so index 0 gives now plus 1,800,000 ms (30
	 * minutes). Index 4 hands over to the time picker instead.
	 */
	private void showDndDialog() {
		new VKAlertDialog.Builder(getActivity()).setItems(R.array.sett_dnd_options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				long now=System.currentTimeMillis();
				switch(which){
				case 0: // 30 min
					setDnd(now+1800000);
					break;
				case 1: // 1 hr
					setDnd(now+3600000);
					break;
				case 2: // 2 hrs
					setDnd(now+2*3600000);
					break;
				case 3: // 8 hrs
					// 8*3600000 is 28,800,000, which still fits in an int before it is added to
					// the long.
					setDnd(now+8*3600000);
					break;
				case 4:
					showTimePicker();
					break;
				}
			}
		}).setTitle(R.string.chat_dnd).show();
	}

	private void showTimePicker(){
		// Only the positive button clears this flag. onTimeSet checks it, so a cancelled or
		// dismissed dialog never sets DND.
		final boolean[] canceled={true};
		Date d=new Date();
		// The picker opens at the current hour and minute in 24-hour mode.
		TimePickerDialog dlg=new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener(){
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute){
				if(canceled[0])
					return;
				Date date=new Date();
				// Compares minutes since midnight. A later time today is used as is; an equal or
				// earlier time means tomorrow. For example, at 22:10 (1330) picking 07:00 (420)
				// takes the else branch: now plus 24 hours with the clock set to 07:00. Seconds
				// are kept from the current time.
				if(date.getHours()*60+date.getMinutes()<hourOfDay*60+minute){
					date.setHours(hourOfDay);
					date.setMinutes(minute);
					setDnd(date.getTime());
				}else{
					date.setTime(System.currentTimeMillis()+86400000);
					date.setHours(hourOfDay);
					date.setMinutes(minute);
					setDnd(date.getTime());
				}
			}
		}, d.getHours(), d.getMinutes(), true);
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				canceled[0]=false;
			}
		});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				canceled[0]=true;
			}
		});
		dlg.show();
		dlg.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
	}

	/**
	 * A null uri means the stored value is read, falling back to the system notification sound
	 * URI. An empty string shows "no sound". Because of the length check, r.getTitle is never
	 * called on a null r. A URI that does not resolve shows "Unknown".
	 */
	private void updateRingtoneName(String uri){
		Preference pref=findPreference("notifyRingtone");
		if(uri==null)
			uri=PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("notifyRingtone", "content://settings/system/notification_sound");
		Ringtone r=RingtoneManager.getRingtone(getActivity(), Uri.parse(uri));
		pref.setSummary((r!=null || uri.length()==0) ? (uri.length()>0 ? r.getTitle(getActivity()) : getString(R.string.sett_no_sound)) : "Unknown");
	}

	/**
	 * -1 disables the entry because sync is unsupported. 0, 1 and 2 pick a summary, and any other
	 * value leaves the entry unchanged.
	 */
	private void updateSyncLabel(int opt){
		Log.i("vk", "Update sync label "+opt);
		Preference pref=findPreference("sync");
		switch (opt){
			case -1:
				pref.setEnabled(false);
				pref.setSummary(R.string.sync_not_supported);
				break;
			case 0:
				pref.setSummary(R.string.sync_all);
				break;
			case 1:
				pref.setSummary(R.string.sync_existing);
				break;
			case 2:
				pref.setSummary(R.string.sync_off);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the sync screen updates the label; a missing "option"
		// extra falls back to 0.
		if(requestCode==REQUEST_SYNC_SETTINGS && resultCode==Activity.RESULT_OK){
			updateSyncLabel(data.getIntExtra("option", 0));
		}
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		((SherlockFragmentActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(true);
		((SherlockFragmentActivity) activity).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		activity.setTitle(R.string.menu_settings);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used, so these preferences do not depend on the attached
		// activity.
		prefs=PreferenceManager.getDefaultSharedPreferences(VKApplication.context);
		addPreferencesFromResource(R.xml.preferences);

		Preference pref=findPreference("logOut");
		// The summary shows the saved username from the preferences file opened with a null name,
		// or empty if none is saved.
		pref.setSummary(VKApplication.context.getSharedPreferences((String) null, 0).getString("username", ""));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				confirmLogout();
				return true;
			}
		});

		pref=findPreference("sync");
		updateSyncLabel(Auth.getCurrentSyncOption(getActivity()));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				Intent intent=new Intent(getActivity(), WelcomeActivity.class);
				// The "syncsettings" action opens WelcomeActivity for sync options; its result
				// reaches onActivityResult.
				intent.setAction("syncsettings");
				startActivityForResult(intent, REQUEST_SYNC_SETTINGS);
				return true;
			}
		});

		pref=findPreference("newsBanned");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), NewsfeedBanlistActivity.class);
				startActivity(intent);
				return true;
			}
		});

		pref=findPreference("stopc2dm");
		// This entry and "startc2dm" are null-checked, so the XML may leave them out.
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The stored registration id is removed before unregistering.
					VKApplication.context.getSharedPreferences((String) null, 0).edit().remove("c2dm_regID").commit();
					C2DMessaging.unregister(VKApplication.context);
					return true;
				}
			});
		}

		pref=findPreference("startc2dm");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The long-poll service is stopped before push delivery is started.
					getActivity().stopService(new Intent(getActivity(), LongPollService.class));
					C2DM.start();
					return true;
				}
			});
		}

		pref=findPreference("advanced");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), SettingsAdvancedActivity.class);
				startActivity(intent);
				return true;
			}
		});

		pref=findPreference("blacklist");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), BlacklistActivity.class);
				startActivity(intent);
				return true;
			}
		});

		pref=findPreference("about");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MainActivity.showAbout(getActivity());
				return true;
			}
		});

		pref=findPreference("restart");
		if(pref!=null) pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Ends the whole process at once.
				System.exit(0);
				return true;
			}
		});

		pref=findPreference("friendsOrderNew");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					((DialogPreference) preference).getDialog().getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					// Returning false lets the preference carry on with its default click
					// handling.
					return false;
				}
			});
		}
		pref=findPreference("notifyTypes");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					((DialogPreference) preference).getDialog().getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					return false;
				}
			});
		}
		pref=findPreference("notifyRingtone");
		// newValue is the chosen ringtone URI string; returning true lets it be saved.
		if(pref!=null) pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue){
				updateRingtoneName((String) newValue);
				return true;
			}
		});
		pref=findPreference("useHTTPS");
		// When forceHTTPS is set the switch is locked, and its summary says HTTPS is the only
		// option.
		pref.setEnabled(!getActivity().getSharedPreferences((String) null, 0).getBoolean("forceHTTPS", false));
		if(getActivity().getSharedPreferences((String) null, 0).getBoolean("forceHTTPS", false)) pref.setSummary(R.string.https_only_summary);



		// Both entries are looked up before either is removed, so both references are valid.
		cancelDndPref=findPreference("dnd_cancel");
		dnd1Pref=findPreference("dnd_hour");
		dnd1Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				showDndDialog();
				return true;
			}
		});

		cancelDndPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				// Zero marks DND as off, and the cancel entry is swapped back for the "dnd_hour"
				// entry.
				prefs.edit().putLong("dnd_end", 0).commit();
				PreferenceCategory cat=(PreferenceCategory) findPreference("cat_notify");
				cat.removePreference(cancelDndPref);
				cat.addPreference(dnd1Pref);
				return true;
			}
		});
		// An end time in the past counts as off, so only one of the two DND entries stays in the
		// category.
		long dndEnd=prefs.getLong("dnd_end", 0);
		if(dndEnd>System.currentTimeMillis()){
			cancelDndPref.setSummary(getResources().getString(R.string.sett_dnd_desc, Global.langDate(getResources(), (int)(dndEnd/1000))));
			PreferenceCategory cat=(PreferenceCategory) findPreference("cat_notify");
			cat.removePreference(dnd1Pref);
		}else{
			PreferenceCategory cat=(PreferenceCategory) findPreference("cat_notify");
			cat.removePreference(cancelDndPref);
		}

		// Sets the first ringtone summary from the stored value.
		updateRingtoneName(null);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Gives the preference list an opaque white background.
		v.setBackgroundColor(0xffffffff);
		return v;
	}

}
