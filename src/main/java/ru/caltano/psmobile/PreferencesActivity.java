/*
 * Shows the program settings screen by placing PSPreferencesFragment into the
 * program_preferences_layout container.
 */
package ru.caltano.psmobile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PreferencesActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.program_preferences);

        PSPreferencesFragment fragment = new PSPreferencesFragment();
        // Using replace rather than add keeps a single fragment in the container when onCreate
        // runs again.
        getSupportFragmentManager().beginTransaction().replace(R.id.program_preferences_layout, fragment).commit();
    }
}
