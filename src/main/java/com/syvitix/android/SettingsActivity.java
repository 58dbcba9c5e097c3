package com.syvitix.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings below API 11, where FragmentWrapperActivity cannot host SettingsFragment.
 */
public class SettingsActivity extends PreferenceActivity{
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
