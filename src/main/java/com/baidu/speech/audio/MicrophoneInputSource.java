package com.baidu.speech.audio;

import com.baidu.speech.MicrophoneInputStream;
import com.baidu.speech.core.BDSParamBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MicrophoneInputSource extends InputSource {
    private final int READ_SIZE = 640;
    protected String mAudioFilePath;
    /**
     * True only for the live microphone stream. It decides whether an empty read ends the source
     * and which error codes are used.
     */
    private boolean isRecorder = false;
    private InputStream mInputStream;

    public MicrophoneInputSource(HashMap<String, BDSParamBase> config) {
        super();
        try {
            // Both config entries must be present with the expected types. A missing key or a
            // wrong type throws, and the outer catch records it as ERROR code 5.
            float mPackageDuration = ((BDSParamBase.BDSFloatParam) config.get("mic_package_duration.float")).iValue;
            String audioPath = (String) ((BDSParamBase.BDSObjectParam) config.get("mic_audio_file_path.string")).iValue;
            // audioFilePath takes precedence
            this.mAudioFilePath = audioPath;

            if (this.mAudioFilePath != null && !this.mAudioFilePath.equals("")) {
                if(this.mAudioFilePath.startsWith("#")) {
                    final String regex = "^#(.*)[#.](.*?)\\(";
                    final Pattern pattern = Pattern.compile(regex);
                    final Matcher matcher = pattern.matcher(this.mAudioFilePath);
                    // If the pattern does not match, no stream is set, and the null check below
                    // reports the path as failed.
                    if (matcher.find()) {
                        String className = matcher.group(1);
                        String methodName = matcher.group(2);
                        try {
                            Class<?> absClass = Class.forName(className);
                            Method method = absClass.getMethod(methodName);
                            this.mInputStream = (InputStream) method.invoke(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Reflection failures are rethrown as IOException, so they end up in
                            // the outer catch as ERROR code 5.
                            throw new IOException("" + e);
                        }
                    }
                    this.isRecorder = false;
                } else if (this.mAudioFilePath.startsWith("res://")) {
                    String fileName = this.mAudioFilePath
                            .replaceFirst("res://", "")
                            .replaceFirst("/", "");
                    this.mInputStream = this.getClass().getResourceAsStream("/" + fileName);
                    this.isRecorder = false;
                } else if (this.mAudioFilePath.startsWith("asset://") || this.mAudioFilePath.startsWith("assets://")) {
                    String fileName = this.mAudioFilePath
                            .replaceFirst("^assets?://", "")
                            .replaceFirst("/", "");
                    this.mInputStream = this.getClass().getResourceAsStream("/assets/" + fileName);
                    this.isRecorder = false;
                } else {
                    this.mInputStream = new java.io.FileInputStream(mAudioFilePath);
                    this.isRecorder = false;
                }
            } else {
                // default recorder
                MicrophoneInputStream mInputStream = new MicrophoneInputStream();
                mInputStream.mills();
                this.mInputStream = mInputStream;
                this.isRecorder = true;
            }
            // invalid file path.
            if (this.mAudioFilePath != null && this.mInputStream == null) {
                this.mSourceStatus = SourceStatus.ERROR;
                this.mSourceErrorCode = 5;
                this.mSourceErrorDescription = "startRecording failed!  " + this.mAudioFilePath
                        + " open failed";
            }
        } catch (Exception e) {
            this.mSourceStatus = SourceStatus.ERROR;
            this.mSourceErrorCode = 5;
            this.mSourceErrorDescription = "startRecording failed! " + e.getMessage();
        }
    }

    @Override
    protected void open() {
        // open never clears a construction error, so a failed source stays ERROR and BDSRecorder
        // reports it without starting its thread.
        if (this.mSourceStatus != SourceStatus.ERROR) {
            this.mSourceStatus = SourceStatus.OPEN;
        }
    }

    @Override
    protected void close() {
        this.mSourceStatus = SourceStatus.CLOSED;
        try {
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
        } catch (Exception e) {
            this.mSourceStatus = SourceStatus.ERROR;
            this.mSourceErrorCode = this.isRecorder ? 7 : 8;
            this.mSourceErrorDescription = "startRecording failed! " + e.getMessage();
        } finally {
            mInputStream = null;
        }

    }

    @Override
    protected byte[] read() {
        if (this.mSourceStatus == SourceStatus.OPEN) {
            byte[] tempBuf = null;
            if (mInputStream != null) {
                tempBuf = new byte[READ_SIZE];
                try {
                    int read = mInputStream.read(tempBuf, 0, tempBuf.length);
                    if (read > 0) {
                        byte[] ret = new byte[read];
                        System.arraycopy(tempBuf, 0, ret, 0, read);
                        return ret;
                    }
                    // A live recorder that returns no data stays OPEN, so BDSRecorder keeps
                    // polling. A file or resource stream that returns 0 or -1 moves to END.
                    if (!this.isRecorder) {
                        this.mSourceStatus = SourceStatus.END;
                    }
                } catch (Exception e) {
                    this.mSourceStatus = SourceStatus.ERROR;
                    this.mSourceErrorCode = this.isRecorder ? 6 : 9;
                    this.mSourceErrorDescription = e.getMessage();
                }
            } else {
                this.mSourceStatus = SourceStatus.ERROR;
                this.mSourceErrorCode = this.isRecorder ? 6 : 9;
                this.mSourceErrorDescription = "inputstream is null.";
            }
        } else {
            // Reading while not OPEN, including after END, overwrites the status with ERROR.
            this.mSourceStatus = SourceStatus.ERROR;
            this.mSourceErrorCode = this.isRecorder ? 6 : 9;
            this.mSourceErrorDescription = "InputSource open error: source not opened.";
        }
        return null;
    }
}
