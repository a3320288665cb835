/*
 * Lets the user toggle chat sound and vibration, stored as isMakeSound and isShake in the
 * at.setting preferences, with both defaulting to on. The switches are loaded once in onCreate.
 * Their checked states are written back on back press and in onPause.
 */
package at.obvenor.usetting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;

public class MessageNoticeActivity extends UBaseActivity {
    private Switch soundSwitch;
    private Switch shakeSwitch;
    private SharedPreferences settings;

    /**
     * Hold the values read at load time. Saving reads the switches directly, so toggling never
     * updates these fields.
     */
    private boolean soundEnabled;
    private boolean shakeEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_notice);
        initSwitches();

    }

    private void initSwitches() {
        soundSwitch = findViewById(R.id.st_chat_sound);
        shakeSwitch = findViewById(R.id.st_chat_shake);
        settings = getSharedPreferences("at.setting", Context.MODE_PRIVATE);
        soundEnabled = settings.getBoolean("isMakeSound", true);
        shakeEnabled = settings.getBoolean("isShake", true);
        soundSwitch.setChecked(soundEnabled);
        shakeSwitch.setChecked(shakeEnabled);
    }

    /**
     * settings is null until initSwitches has run. apply writes asynchronously. A back press saves
     * here and onPause then writes the same values again.
     */
    public void saveSettings() {
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isMakeSound", soundSwitch.isChecked());
            editor.putBoolean("isShake", shakeSwitch.isChecked());
            editor.apply();
        }
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        saveSettings();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        saveSettings();
        super.onPause();
    }
}
