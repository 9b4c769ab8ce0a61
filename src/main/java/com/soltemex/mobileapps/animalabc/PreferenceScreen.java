package com.soltemex.mobileapps.animalabc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: Animal_Spelling, Animal_Sound and slideShowPref, kept in the default
 * shared preferences that FullScreen reads.
 */
public class PreferenceScreen extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is built from the preferences XML resource, and changes are saved to the
		// default shared preferences.
		addPreferencesFromResource(R.xml.preferences);
	}
}
