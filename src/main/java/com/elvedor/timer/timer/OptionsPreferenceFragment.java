/*
 * Shows the preference screen from R.xml.options and, while resumed, watches the shared
 * preferences for a change to "KEY_DARK_MODE", which it reports to the hosting activity through
 * ThemeChangeListener so that activity can rebuild itself. The listener is built in
 * onActivityCreated, registered in onResume and unregistered in onPause.
 */
package com.elvedor.timer.timer;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class OptionsPreferenceFragment extends PreferenceFragmentCompat {

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Set only when the host activity implements the interface, as MainActivity does.
     */
    private ThemeChangeListener themeCallback;

    interface ThemeChangeListener {
        void onThemeChanged();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.options, rootKey);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The callback is kept only when getActivity() implements ThemeChangeListener;
        // otherwise theme changes are ignored.
        if (getActivity() instanceof OptionsPreferenceFragment.ThemeChangeListener) {
            this.themeCallback = (OptionsPreferenceFragment.ThemeChangeListener) getActivity();
        }

        // Kept in a field so the same instance can be unregistered in onPause; SharedPreferences
        // holds registered listeners only weakly. Changes to any other key are ignored.
        this.preferenceListener = (sharedPreferences, key) -> {
            if (key.equals("KEY_DARK_MODE")) {
                if (this.themeCallback != null) {
                    this.themeCallback.onThemeChanged();
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume. Both use the listener built in
        // onActivityCreated, which must have run first.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }

}
