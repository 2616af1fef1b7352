/*
 * Compares the voice-call stream's current volume with its maximum, both read from the system
 * AudioManager.
 */
package com.synedex.ecarvideocall.call.utils;

import android.content.Context;
import android.media.AudioManager;

public class AudioSettingsUtil {

    /** True when the call volume is at a third of its range or lower, so the agent may not be heard. */
    public static boolean isLowAudioSetting(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return false;
        }
        int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // The test avoids division: with a maximum of 15, volume 5 gives 15 <= 15 and counts as
        // low, while volume 6 gives 18 and does not.
        return am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 3 <= max;
    }
}
