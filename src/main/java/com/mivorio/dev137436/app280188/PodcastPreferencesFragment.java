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
    public final void a() {

        // The preference manager exists only after the fragment's onCreate has run.
        if (a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = a_4
                .a(d_3, R.xml.podcast_preferences, a_4.c_3);
        final PreferenceManager preferenceManager = a_4;
        boolean result = false;
        // The screen is swapped and a rebind is scheduled only when it actually changed.
        if (preferenceScreen != preferenceManager.c_3) {
            if (preferenceManager.c_3 != null) {
                preferenceManager.c_3.l();
            }
            preferenceManager.c_3 = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null) {
            b = true;
            // Message 1 is posted only if none is pending already, so repeated calls bind just
            // once.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // The cast assumes the "DEFAULT_PLAY_MODE" entry is a ListPreference; it stays non-null
        // for onResume.
        playModePreference = (ListPreference) a_4.c_3.b("DEFAULT_PLAY_MODE");

    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Unregistered while paused, so changes made elsewhere do not update a hidden screen.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the summary from the current entry, because changes made while paused were not
        // heard.
        playModePreference.a(playModePreference.f().toString());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Preference pref = a(key);
        // Only list preferences get their summary synced to the chosen entry.
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
