/*
 * Shows the app's preference screen, loaded from an XML resource found by name. Its storage entry
 * opens StorageActivity.
 */
package org.prirerel.mapyourtown;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import resources.ResourceLookup;

    public class QuickPrefsActivity extends PreferenceActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // If the lookup fails, the trace is printed and the activity shows with no
                // preferences added.
                addPreferencesFromResource(ResourceLookup.xmlId("preferences"));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            Preference button = findPreference("pref_storage");
            // Wiring is skipped when the screen has no pref_storage entry.
            if (button != null)
            {
                button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    Intent intent = new Intent(getApplicationContext(), StorageActivity.class);
                    startActivity(intent);
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }
    }
