/*
 * Preference screen built from R.xml.preferences; it stores its values in the default shared
 * preferences, where keys such as edittext_login are read.
 */
package com.ixdatra.encore.spotifyprovider;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user set the login, the bitrates and sync over mobile that PluginService reads
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
