/*
 * Reads audio in chunks of up to 512 bytes from a stream resolved from mAudioFilePath. State is
 * kept in the inherited mSourceStatus and error fields rather than thrown. open resolves the path
 * through createMicrophoneInputStream and moves the source from NOTOPEN to OPEN. read returns a
 * copy of each chunk until the stream ends (END) or fails (ERROR), and close releases the stream
 * and marks the source CLOSED. Callers must check the status after each call, because a failure
 * shows up only as a null chunk plus an error code: 5 for open, 9 for read, 7 for close.
 */
package com.baidu.speech.audio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileInputSource extends InputSource {
    private static final int RECORDER_BUFFER_SIZE = 512;
    protected String mAudioFilePath;
    private InputStream mFileHandler;

    @Override
    protected void open() {
        // Only a NOTOPEN source may be opened; opening an already open or closed one is an error
        // rather than a reset.
        if (mSourceStatus != SourceStatus.NOTOPEN) {
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = 5;
            mSourceErrorDescription = "FileInputSource open error: file still openning.";
            return;
        }

        // A null or empty path leaves the status at NOTOPEN, so open neither succeeds nor reports
        // an error.
        if (null != mAudioFilePath && !mAudioFilePath.equals("")) {
            try {
                mFileHandler = createMicrophoneInputStream(mAudioFilePath);
                // A null stream, such as a missing resource or a "#" path the pattern doesn't
                // match, is turned into an error.
                if (mFileHandler == null) {
                    throw new IOException("cannot resolve " + mAudioFilePath);
                }
                mSourceStatus = SourceStatus.OPEN;
            } catch (Exception e) {
                mFileHandler = null;
                mSourceStatus = SourceStatus.ERROR;
                mSourceErrorCode = 5;
                mSourceErrorDescription = "FileInputSource open error: " + e.getMessage();
            }
        }
    }

    @Override
    protected void close() {
        // The status becomes CLOSED before closing, and is replaced by ERROR code 7 only if
        // closing throws; the handle is dropped either way.
        mSourceStatus = SourceStatus.CLOSED;
        try {
            if (mFileHandler != null) {
                mFileHandler.close();
                mFileHandler = null;
            }
        } catch (IOException e) {
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = 7;
            mSourceErrorDescription = "FileInputSource close error: " + e.getMessage();
        } finally {
            mFileHandler = null;
        }
    }

    @Override
    protected byte[] read() {
        byte[] tempBuf = null;
        if (mSourceStatus == SourceStatus.OPEN) {
            try {
                tempBuf = new byte[RECORDER_BUFFER_SIZE];
                int read = mFileHandler.read(tempBuf, 0, tempBuf.length);
                // Returns an exact-length copy so the caller never sees the unused tail of the
                // buffer, e.g. a final 100-byte read gives a 100-byte array. A read of 0 or -1
                // falls through to END and returns null.
                if (read > 0) {
                    byte[] ret = new byte[read];
                    System.arraycopy(tempBuf, 0, ret, 0, read);
                    return ret;
                }
                mSourceStatus = SourceStatus.END;
            } catch (IOException ioe) {
                mSourceStatus = SourceStatus.ERROR;
                mSourceErrorCode = 9;
                mSourceErrorDescription = "FileInputSource read error: " + ioe.getMessage();
            }
        } else {
            // Reading before open, or after END, ERROR or close, turns the status into ERROR code
            // 9, overwriting END.
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = 9;
            mSourceErrorDescription = "FileInputSource open error: source not opened.";
        }
        return null;
    }

    /**
     * Opens an input stream for the given audio path: a "res://" or "asset://"
     * resource, a "#Class.method(" static factory, or a plain file path.
     *
     * @return the opened InputStream, or null if nothing could be resolved.
     * @throws Exception if something went wrong with the creation of the stream
     */
    public InputStream createMicrophoneInputStream(String mAudioFilePath) throws Exception {
        try {
            InputStream inputStream = null;
            if (mAudioFilePath.startsWith("res://")) {
                String fileName = mAudioFilePath
                        .replaceFirst("res://", "")
                        .replaceFirst("/", "");
                inputStream = this.getClass().getResourceAsStream("/" + fileName);
            } else if (mAudioFilePath.startsWith("asset://")) {
                String fileName = mAudioFilePath
                        .replaceFirst("asset://", "")
                        .replaceFirst("/", "");
                inputStream = this.getClass().getResourceAsStream("/assets/" + fileName);
            } else if (mAudioFilePath.startsWith("#")) {
                // Example: "#com.a.Src.open()" captures class "com.a.Src" and method "open",
                // because the greedy first group runs to the last "." or "#" before "(". The
                // method must be public, static and take no arguments.
                final String regex = "^#(.*)[#.](.*?)\\(";
                final Pattern pattern = Pattern.compile(regex);
                final Matcher matcher = pattern.matcher(mAudioFilePath);
                // If the pattern does not match, inputStream stays null, and open reports that as
                // an error.
                if (matcher.find()) {
                    String className = matcher.group(1);
                    String methodName = matcher.group(2);
                    try {
                        Class<?> absClass = Class.forName(className);
                        Method method = absClass.getMethod(methodName);
                        inputStream = (InputStream) method.invoke(null);
                    } catch (Exception e) {
                        throw new Exception("invoke " + mAudioFilePath + " failed", e);
                    }
                }
            } else {
                inputStream = new FileInputStream(mAudioFilePath);
            }
            return inputStream;
        } catch (Exception e) {
            // Every failure is rewrapped with the path, so open's message reads "FileInputSource
            // open error: , file: <path>".
            throw new Exception(", file: " + mAudioFilePath, e);
        }
    }

}
