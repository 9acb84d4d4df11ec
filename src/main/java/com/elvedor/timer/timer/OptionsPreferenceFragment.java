package com.elvedor.timer.timer;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class OptionsPreferenceFragment extends PreferenceFragmentCompat {

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private ThemeChangeListener themeCallback;

    /**
     * Implemented by the hosting activity. MainActivity recreates itself in response.
     */
    interface ThemeChangeListener {
        void onThemeChanged();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.options, rootKey);
    }

    @Override
    public void Z(Bundle savedInstanceState) {
        super.Z(savedInstanceState);

        // The callback is kept only when m() implements ThemeChangeListener; otherwise theme
        // changes are ignored.
        if (m() instanceof OptionsPreferenceFragment.ThemeChangeListener) {
            this.themeCallback = (OptionsPreferenceFragment.ThemeChangeListener) m();
        }

        this.preferenceListener = (sharedPreferences, key) -> {
            // Only the KEY_DARK_MODE preference triggers the callback.
            if (key.equals("KEY_DARK_MODE")) {
                if (this.themeCallback != null) {
                    this.themeCallback.onThemeChanged();
                }
            }
        };
    }

    @Override
    public void v0() {
        super.v0();
        // Undoes the registration made in A0. Both use the listener built in Z, which must have
        // run first.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void A0() {
        super.A0();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }

}
