/*
 * Shows a settings screen built from the preferences XML resource, and the framework stores
 * changed values in the default shared preferences.
 */
package com.solnofen.facion.gui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Its keys are the ones FacionUtils reads from the default preferences.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
