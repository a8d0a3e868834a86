/*
 * Fills the activity's content view with a preference fragment that inflates the app's preference
 * XML.
 */
package com.valmeria.playday;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings screen, opened from the main screen's options menu.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a restore the fragment manager recreates the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * Shows the preferences of res/xml/preferences.xml.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey lets the screen open at a nested preference screen; null shows the whole
            // tree.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
