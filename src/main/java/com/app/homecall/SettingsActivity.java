package com.app.homecall;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen. The retry count is kept as a number under MainActivity.retryKey.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference(MainActivity.retryKey).setOnPreferenceChangeListener((preference, value) -> {
            try {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putInt(MainActivity.retryKey, Integer.parseInt(value.toString().trim())).apply();
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        });
    }
}
