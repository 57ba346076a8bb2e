/*
 * Reads the recording settings from the default SharedPreferences, with a default for each key
 * never set. Every getter reads on each call, so a changed setting applies to the next recording.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import studio.dorvoza.recoder.voice.audio.R;

/**
 * The recording settings screen. The static getters give what the next recording uses.
 */
public class SoundRecorderPreferenceActivity extends PreferenceActivity {
    private static final String KEY_SAMPLE_RATE = "sample_rate";
    private static final String KEY_CHANNELS = "channels";
    private static final String KEY_BIT_RATE = "bit_rate";
    private static final String KEY_OGG_FORMAT = "ogg_format";
    private static final String KEY_VOLUME = "volume";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getSampleRate(Context context) {
        // List preferences store strings, hence parseInt; a non-numeric stored value throws
        // NumberFormatException.
        return Integer.parseInt(prefs(context).getString(KEY_SAMPLE_RATE, "16000"));
    }

    public static int getChannelCount(Context context) {
        // Recorder treats 2 as stereo and any other value as mono.
        return Integer.parseInt(prefs(context).getString(KEY_CHANNELS, "1"));
    }

    /** In kbit/s. */
    public static int getBitRate(Context context) {
        // LAME takes it as is; the Opus encoder gets it multiplied by 1000.
        return Integer.parseInt(prefs(context).getString(KEY_BIT_RATE, "128"));
    }

    /** The PCM encoding read from the microphone: 16 bits, as the short[] buffers take it. */
    public static int getFormat(Context context) {
        // Fixed, whatever the context or settings.
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    /** The gain applied to every sample. */
    public static float getVolume(Context context) {
        // Also stored as a string; values above 1.0 amplify, and Recorder clamps the result to 16
        // bits.
        return Float.parseFloat(prefs(context).getString(KEY_VOLUME, "1.0"));
    }

    /** True for Opus in an Ogg file, false for MP3. */
    public static boolean isOggFormat(Context context) {
        return prefs(context).getBoolean(KEY_OGG_FORMAT, false);
    }

    /** The recordings folder, VoiceRecorder on the external storage, without a trailing slash. */
    public static String getFolderPath(Context context) {
        // Fixed rather than a setting; the context is not used.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceRecorder";
    }
}
