/*
 * Owns at most one MediaPlayer at a time. setPlayerSrc releases the previous player, builds a new
 * one on the chosen stream, connects its events to the listener, then prepares synchronously and
 * plays; release frees the player.
 */
package com.synedex.ecarvideocall.call.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays the call's prompts one at a time: each setPlayerSrc stops what is playing and starts the
 * new source; the listener hears when it ends. voiceCall plays on the call stream (earpiece volume)
 * instead of the music stream.
 */
public class EcarAudioPlayer {

    private final boolean voiceCall;
    private MediaPlayer player;
    private AudioPlayerListner listener;

    /**
     * context is not kept; only the choice of stream is stored.
     */
    public EcarAudioPlayer(Context context, boolean voiceCall) {
        this.voiceCall = voiceCall;
    }

    public void setAudioPlayerListner(AudioPlayerListner listener) {
        this.listener = listener;
    }

    public void setPlayerSrc(AssetFileDescriptor afd) throws IOException {
        // Releasing first stops any prompt still playing, so two prompts never overlap.
        release();
        MediaPlayer mp = new MediaPlayer();
        // The player is stored before setup so that, if a later step throws, release() can still
        // reach and free it.
        player = mp;
        // The stream type has to be set before prepare for MediaPlayer to apply it.
        mp.setAudioStreamType(voiceCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // listener is read when the event fires, so a listener set after playback has
                // started still receives it.
                if (listener != null) {
                    listener.onCompletion(mediaPlayer);
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                if (listener != null) {
                    listener.onError(mediaPlayer, what, extra);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
        // prepare blocks the calling thread until the audio is ready. If it fails, it throws
        // IOException to the caller, and the new player stays held until the next release.
        mp.prepare();
        mp.start();
    }

    public void release() {
        if (player != null) {
            // Setting the field to null after releasing lets a second release() call do nothing.
            player.release();
            player = null;
        }
    }
}
