/*
 * Builds the advanced settings screen from the preferences_adv resource, hides entries that do not
 * apply to the current device, and wires up the cache-clearing actions. Both clear actions show a
 * non-cancelable progress dialog, do the clearing on a new background thread, and then dismiss the
 * dialog back on the UI thread. The action bar's home button returns the user as the back key
 * would.
 */
package com.syvitix.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.android.cache.AudioCache;

public class SettingsAdvancedActivity extends SherlockPreferenceActivity {
	private String initialCacheLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initialCacheLocation = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("imgCacheLocation", "internal");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_adv);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The send-by-Enter option only matters with a hardware QWERTY keyboard, so it is removed
		// on any other keyboard type.
		if(getResources().getConfiguration().keyboard!=Configuration.KEYBOARD_QWERTY){
			Preference pref=findPreference("sendByEnter");
			getPreferenceScreen().removePreference(pref);
		}
		// The forced tablet UI option is shown only when Global.maybeTablet is set.
		if(!Global.maybeTablet){
			Preference pref=findPreference("forceTabletUI");
			getPreferenceScreen().removePreference(pref);
		}
		
		findPreference("clearImageCache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference pref) {
				final ProgressDialog dlg=new ProgressDialog(SettingsAdvancedActivity.this);
				dlg.setMessage(getResources().getString(R.string.loading));
				dlg.show();
				dlg.setCancelable(false);
				// Clearing runs off the UI thread so the screen does not freeze, and the dismiss
				// is posted back with runOnUiThread because dialogs must be touched on the main
				// thread.
				new Thread(new Runnable() {
					public void run() {
						ImageCache.clear();
						runOnUiThread(new Runnable() {
							public void run() {
								dlg.dismiss();
							}
						});
					}
				}).start();
				// Returning true marks the click as fully handled.
				return true;
			}
		});
		
		findPreference("clearAudioCache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference pref) {
				// Unlike the image cache, the audio cache is cleared only after a yes in this
				// confirmation dialog; no just closes it.
				new VKAlertDialog.Builder(SettingsAdvancedActivity.this)
					.setTitle(R.string.confirm)
					.setMessage(R.string.clear_audio_cache_confirm)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final ProgressDialog dlg=new ProgressDialog(SettingsAdvancedActivity.this);
							dlg.setMessage(getResources().getString(R.string.loading));
							dlg.show();
							dlg.setCancelable(false);
							new Thread(new Runnable() {
								public void run() {
									AudioCache.clear();
									runOnUiThread(new Runnable() {
										public void run() {
											dlg.dismiss();
										}
									});
								}
							}).start();
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
				return true;
			}
		});
		
		Preference pref=findPreference("fontSize");
		// The font size entry may be missing from the resource, so the listener is attached only
		// when it is found.
		if(pref!=null){
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference pref) {
					((DialogPreference)pref).getDialog().getWindow().setBackgroundDrawableResource(R.drawable.transparent);
					// Returning false lets the preference go on with its default click handling.
					return false;
				}
			});
		}
		
		getListView().setVerticalFadingEdgeEnabled(false);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow behaves exactly like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
