// Stand-in for the Baidu speech SDK (not served by any registry): the microphone as a stream of
// 16 kHz mono 16-bit PCM, read from Android's AudioRecord (a device: here it gives what the host's
// microphone gives).
package com.baidu.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.InputStream;

public class MicrophoneInputStream extends InputStream {
    private static final int SAMPLE_RATE = 16000;

    private final AudioRecord record;
    private final long startMillis;

    /** Starts recording from the microphone. */
    public MicrophoneInputStream() throws IOException {
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE * 2);
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("microphone not available");
        }
        record.startRecording();
        startMillis = System.currentTimeMillis();
    }

    /** When recording started, in ms since the epoch. */
    public long mills() {
        return startMillis;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = record.read(buffer, offset, length);
        if (n < 0) {
            throw new IOException("microphone read failed: " + n);
        }
        return n;
    }

    @Override
    public void close() {
        if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            record.stop();
        }
        record.release();
    }
}
