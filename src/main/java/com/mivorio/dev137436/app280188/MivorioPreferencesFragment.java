/*
 * A preference fragment whose final, empty onCreatePreferences adds no preferences and cannot be
 * overridden.
 */
package com.mivorio.dev137436.app280188;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences() {
    }
}
