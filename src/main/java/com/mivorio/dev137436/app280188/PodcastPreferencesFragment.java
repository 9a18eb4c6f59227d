/*
 * Preference screen for podcast settings that keeps each list preference's summary showing its
 * chosen entry. It listens for preference changes only between onResume and onPause, and onResume
 * relies on onCreatePreferences having found the DEFAULT_PLAY_MODE list preference.
 */
package com.mivorio.dev137436.app280188;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    // Inflates the preference screen into the preference manager and looks up the play mode preference.
    @Override
    public final void onCreatePreferences() {

        if (preferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = preferenceManager
                .inflateFromResource(styledContext, R.xml.podcast_preferences, preferenceManager.preferenceScreen);
        boolean result = false;
        // Only a newly inflated screen replaces the current one; the old screen is detached first.
        if (preferenceScreen != preferenceManager.preferenceScreen) {
            if (preferenceManager.preferenceScreen != null) {
                preferenceManager.preferenceScreen.onDetached();
            }
            preferenceManager.preferenceScreen = preferenceScreen;
            result = true;
        }
        // Binding is requested only when a new screen was installed and initialisation is done.
        if (result && preferenceScreen != null) {
            havePrefs = true;
            // The bind message is posted only if none is pending already, so repeated calls bind
            // just once.
            if (initDone && !handler.hasMessages(MSG_BIND_PREFERENCES)) {
                handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
            }
        }
        // The XML must contain a ListPreference keyed DEFAULT_PLAY_MODE; onResume calls methods on
        // this field without a null check.
        playModePreference = (ListPreference) preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");

    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the current choice as soon as the screen resumes, since changes made while paused
        // were not heard.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every changed key is looked up here; only list preferences update, and their summary
        // becomes the entry shown for the new value.
        final Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
