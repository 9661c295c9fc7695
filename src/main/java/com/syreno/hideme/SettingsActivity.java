/*
 * Shows a single switch that starts from the stored boolean, or false when nothing is stored, and
 * writes every change straight back to Prefs under the same key.
 */
package com.syreno.hideme;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.syreno.hideme.pref.Prefs;

/**
 * The settings screen: the auto-connect switch, kept in Prefs under start_connect_pref_key,
 * which MainActivity reads at start.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final String key = getString(R.string.start_connect_pref_key);
        Switch startConnect = findViewById(R.id.start_connect_switch);
        // setChecked runs before the listener is attached, so loading the stored value writes
        // nothing back.
        startConnect.setChecked(Prefs.instance().getBoolean(key, false));
        startConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                Prefs.instance().putBoolean(key, checked);
            }
        });
    }
}
