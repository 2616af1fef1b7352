/*
 * Carries MediaPlayer's completion and error events from EcarAudioPlayer, with what and extra
 * passed through unchanged.
 */
package com.synedex.ecarvideocall.call.audio;

import android.media.MediaPlayer;

/**
 * End and failure of a prompt played by EcarAudioPlayer.
 */
public interface AudioPlayerListner {

    void onCompletion(MediaPlayer mediaPlayer);

    void onError(MediaPlayer mediaPlayer, int what, int extra);
}
