package zxing.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * The beep and the short vibration after a code is read from the camera. It follows the app's
 * alert settings in "at.setting" (isMakeSound, isShake, both on by default), and stays silent
 * while the phone's ringer is not in normal mode.
 */
final class BeepManager {

    private static final long VIBRATE_DURATION = 200L;
    private static final int BEEP_DURATION = 150;

    private final Activity activity;
    private ToneGenerator toneGenerator;
    private boolean playBeep;
    private boolean vibrate;

    BeepManager(Activity activity) {
        this.activity = activity;
    }

    synchronized void updatePrefs() {
        SharedPreferences prefs = activity.getSharedPreferences("at.setting", Context.MODE_PRIVATE);
        playBeep = prefs.getBoolean("isMakeSound", true);
        vibrate = prefs.getBoolean("isShake", true);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        if (playBeep && toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME / 2);
            } catch (RuntimeException e) {
                // The audio system can refuse a tone generator; the scan then goes on silently.
                toneGenerator = null;
            }
        }
    }

    synchronized void playBeepSoundAndVibrate() {
        if (playBeep && toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION);
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_DURATION);
            }
        }
    }

    synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
