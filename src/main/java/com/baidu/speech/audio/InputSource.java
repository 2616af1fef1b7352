/*
 * Base for audio sources: subclasses implement open, read and close and report progress through
 * the shared status, error code and description fields.
 */
package com.baidu.speech.audio;

/**
 * An audio source the recorder reads from. It starts NOTOPEN; open() makes it OPEN, each read()
 * returns the next package of audio, or null once the status has become END (input used up) or
 * ERROR (with mSourceErrorCode and mSourceErrorDescription set); close() leaves it CLOSED.
 */
public abstract class InputSource {

    public enum SourceStatus {
        NOTOPEN, OPEN, END, ERROR, CLOSED
    }

    /**
     * Every source starts NOTOPEN; only subclasses or this package move it on.
     */
    protected SourceStatus mSourceStatus = SourceStatus.NOTOPEN;
    protected int mSourceErrorCode;
    protected String mSourceErrorDescription;

    protected abstract void open();

    protected abstract void close();

    protected abstract byte[] read();
}
