package com.lorvenex.raven;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that the wallpaper picker opens (res/xml/main.xml); its preferences are
 * stored in raven.SHARED_PREFS_NAME, where every running engine listens for changes.
 */
public class settings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getPreferenceManager().setSharedPreferencesName(raven.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.xml_settings);
	}
}
