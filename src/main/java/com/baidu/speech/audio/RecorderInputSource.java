/*
 * Records from the device microphone through AudioRecord at 16000 Hz, mono, 16-bit PCM. open
 * creates and starts the recorder, then probes up to 10 reads of 32 bytes to confirm that data
 * arrives, marking ERROR code 5 if none does. read returns chunks of up to 3200 bytes, and close
 * stops and releases the recorder.
 */
package com.baidu.speech.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class RecorderInputSource extends InputSource {
    /**
     * 40960 * 4 = 163,840 bytes, about 5.1 s of audio at 32,000 bytes per second.
     */
    private static final int DEFAULT_BUFFER_SIZE = 40960 * 4;

    protected float mPackageDuration;
    private AudioRecord mAudioRecord = null;
    private int mSampleRate = 16000;

    @Override
    protected void open() {
        if (mSourceStatus != SourceStatus.NOTOPEN) {
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = 5;
            mSourceErrorDescription = "RecorderInputSource open error: recorder still running.";
            return;
        }

        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    DEFAULT_BUFFER_SIZE);
            int recordState = mAudioRecord.getState();
            // State 1 is AudioRecord.STATE_INITIALIZED; anything else means the recorder could not
            // be set up.
            if (recordState == 1) {
                mAudioRecord.startRecording();
                mSourceStatus = SourceStatus.OPEN;

                byte[] tempBuffer = null;
                int testLength = 0;
                int step = 0;
                int testCount = 10;
                // Stops at the first read that returns data, and the probed bytes are discarded.
                // If all 10 reads return nothing, testLength stays at or below 0 and the earlier
                // OPEN is replaced by ERROR.
                while (step < testCount) {
                    tempBuffer = new byte[32];
                    int readed = mAudioRecord.read(tempBuffer, 0, tempBuffer.length);
                    testLength += readed;
                    if (readed > 0) {
                        break;
                    }
                    step++;
                }
                if (testLength <= 0) {
                    startRecordingFail("");
                }
            } else {
                startRecordingFail("");
            }
        } catch (Exception e) {
            startRecordingFail(e.getMessage());
        }
    }

    private void startRecordingFail(String msg) {
        mSourceStatus = SourceStatus.ERROR;
        mSourceErrorCode = 5;
        mSourceErrorDescription = "startRecording failed! " + msg;
    }

    @Override
    protected void close() {
        mSourceStatus = SourceStatus.CLOSED;
        if (mAudioRecord != null) {
            // stop is only called on an initialized recorder, but release always runs so the
            // recorder's resources are freed.
            if (mAudioRecord.getState() == 1) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    @Override
    protected byte[] read() {
        if (mSourceStatus == SourceStatus.OPEN) {
            byte[] tempBuf = null;
            // 3200 bytes is 100 ms of 16 kHz 16-bit mono audio. An uninitialized recorder or an
            // empty read yields null while the status stays OPEN, so the caller polls again.
            if (mAudioRecord.getState() == 1) {
                tempBuf = new byte[3200];

                int read = mAudioRecord.read(tempBuf, 0, tempBuf.length);
                if (read > 0) {
                    byte[] ret = new byte[read];
                    System.arraycopy(tempBuf, 0, ret, 0, read);
                    return ret;
                }
            }
        } else {
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = 6;
            mSourceErrorDescription = "RecorderInputSource open error: source not opened.";
        }
        return null;
    }

}
