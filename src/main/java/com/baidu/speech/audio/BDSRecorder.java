/*
 * Captures audio from an input source on a background thread and forwards each chunk to native
 * code through pushAudioData, along with a loudness level through currentLevel. Failures go to
 * recorderError. startRecorder builds a MicrophoneInputSource from the config, opens it and starts
 * the reader thread, while stopRecorder clears mIsRecording and joins that thread. The thread ends
 * on stop, at end of input (after pushing an empty chunk), or on an error, and on every exit it
 * closes and drops the source. A missing native binding raises UnsatisfiedLinkError, which is
 * caught so the loop keeps running without a receiver.
 */
package com.baidu.speech.audio;

import com.baidu.speech.core.BDSParamBase;
import com.baidu.speech.core.LogUtil;

import java.io.InputStream;
import java.util.HashMap;

public class BDSRecorder {
    /**
     * current audio input source
     */

    private InputSource mInputSource;

    private InputStream mInputStream;

    private java.lang.Thread mInputSourceThread;

    /**
     * Guards against a second start and serves as the reader thread's loop condition; stopRecorder
     * clears it to end the loop.
     */
    private boolean mIsRecording;

    public static BDSRecorder newRecorder() {
        LogUtil.log_d("Init new recorder instance");
        return new BDSRecorder();
    }

    public void prepareRecorder() {
        LogUtil.log_d("MISSING IMPLEMENTATION BDSRecorder: public void prepareRecorder()");
    }

    public void startRecorder(HashMap<String, BDSParamBase> config) {

        // A call while already recording is ignored, so the existing source and thread are kept.
        if (this.mIsRecording) {
            return;
        }
        this.mIsRecording = true;
        this.initConfig(config);
        this.startRecorderHelper();
    }

    private void initConfig(HashMap<String, BDSParamBase> config) {
        this.mInputSource = new MicrophoneInputSource(config);
    }

    private void startRecorderHelper() {
        this.mInputSource.open();
        // An open failure is reported to native code immediately and no thread starts.
        // mIsRecording is reset so that a later start can try again.
        if (this.mInputSource.mSourceStatus != InputSource.SourceStatus.OPEN) {
            try {
                recorderError(this.mInputSource.mSourceErrorCode, this.mInputSource.mSourceErrorDescription);
            } catch (UnsatisfiedLinkError e) {
                // no native library loaded: the error has no receiver
            }
            this.mIsRecording = false;
            return;
        }
        this.mInputSourceThread = new java.lang.Thread() {

            @Override
            public void run() {
                try {
                    if (mInputSource.mSourceStatus == InputSource.SourceStatus.OPEN) {
                        while (mIsRecording) {
                            byte[] audioSegment;
                            audioSegment = mInputSource.read();
                            if (audioSegment != null && audioSegment.length > 0) {
                                try {
                                    pushAudioData(audioSegment);
                                    long level = computePower(audioSegment, audioSegment.length);
                                    currentLevel((float) level);
                                } catch (UnsatisfiedLinkError e) {
                                    // no native library loaded: the audio goes nowhere
                                }

                                // File sources are throttled in proportion to chunk size: a
                                // 640-byte chunk sleeps (640 / 32) * 0.8 = 16 ms.
                                if (mInputSource instanceof FileInputSource) {
                                    sleep((long) ((audioSegment.length / 32) * 0.8));
                                }
                            } else {
                                // An empty read is interpreted through the source status. END and
                                // ERROR stop the loop; anything else means no data yet, so the
                                // thread waits 20 ms and polls again.
                                switch (mInputSource.mSourceStatus){
                                    case END:
                                        mIsRecording = false;
                                        try {
                                            pushAudioData(new byte[0]);
                                        } catch (UnsatisfiedLinkError e) {
                                            // no native library loaded
                                        }
                                        break;
                                    case ERROR:
                                        mIsRecording = false;
                                        try {
                                            recorderError(mInputSource.mSourceErrorCode, mInputSource.mSourceErrorDescription);
                                        } catch (UnsatisfiedLinkError e) {
                                            // no native library loaded
                                        }
                                        break;
                                    default:
                                        sleep(20); // avoid cpu blocking.
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other exception, including an interrupted sleep, is reported with code
                    // 5.
                    try {
                        recorderError(5, e.getMessage());
                    } catch (UnsatisfiedLinkError ule) {
                        // no native library loaded
                    }
                } finally {
                    // Runs on every exit path, so the source is closed even after an error; a
                    // later start creates a new source.
                    mInputSource.close();
                    mInputSource = null;
                }
            }

        };
        this.mIsRecording = true;
        this.mInputSourceThread.start();
    }

    /**
     * Tells the reader loop to stop and blocks until the thread has finished and closed the
     * source, which keeps a restart from overlapping the old thread. If the recorder was never
     * started, this only clears the flag.
     */
    public void stopRecorder() {
        this.mIsRecording = false;
        if (mInputSourceThread != null) {
            try {
                mInputSourceThread.join();
            } catch (java.lang.InterruptedException e) {
                e.printStackTrace();
            }
            mInputSourceThread = null;
        }

    }

    /**
     * Implemented in native code; like the other two native methods, it throws
     * UnsatisfiedLinkError when no library is loaded, which every caller here catches.
     */
    private static native void pushAudioData(byte[] aBuffer);

    /**
     * Converts little-endian 16-bit PCM bytes to samples, e.g. bytes 0x34, 0x12 give sample
     * 0x1234. An odd trailing byte is dropped by sizeRead / 2.
     */
    protected long computePower(byte[] arrayBuffer, final int sizeRead) {
        short[] sArray = new short[sizeRead / 2];
        for (int i = 0; i < sArray.length; i++) {
            sArray[i] = (short) ((arrayBuffer[i * 2 + 1] << 8) | (arrayBuffer[i * 2 + 0] & 0xff));
        }

        return this.computePower(sArray, sArray.length);
    }

    /**
     * Computes the root mean square of every other sample, using at most 512 samples; fewer than 2
     * samples returns 0. Example: 320 samples of value 100 use 160 of them (indices 0, 2, ...,
     * 318), so the sum is 1,600,000, the mean 10,000 and the result 100.
     */
    private static long computePower(short[] data, int data_size) {
        if (data == null) {
            return 0;
        }

        long power_sum = 0;

        // every second sample is used, at most 512 of them
        int power_data_size = Math.min((int) data_size / 2, 512);
        if (power_data_size <= 0) {
            return 0;
        }

        for (int i = 0; i < power_data_size; i++) {
            // The int product of two shorts is at most 2^30, so each square fits before it is
            // added to the long sum.
            power_sum += data[i * 2] * data[i * 2];
        }

        // The mean is taken with integer division before the square root, and the root is
        // truncated to a long.
        return (long) Math.sqrt(power_sum / power_data_size);
    }

    private static native void currentLevel(float aLevel);

    private static native void recorderError(int aCode, String aDescription);

}
