// Stand-in for the car camera maker's media tool library (com.media.tool, a native codec, not served by
// any registry): the clip processor. There is no codec here: start() copies the input file to the
// output file unchanged (no trim, scaling or audio mix), reporting progress through the listener.
package com.media.tool;

import com.media.tool.callback.MediaProcessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaProcess {

    private String inputFile;
    private String outFile;
    private MediaProcessListener listener;
    private volatile boolean stopped;

    /** mode: the kind of job (the caller passes 1, edit a clip); the copy is the same for all. */
    public MediaProcess(int mode) {
    }

    public void setInputFile(String path) {
        inputFile = path;
    }

    /** Clip bounds in ms; ignored here, the whole input is copied. */
    public void setOutClip(int startMs, int endMs) {
    }

    public void setListener(MediaProcessListener listener) {
        this.listener = listener;
    }

    /** Ignored here: the output keeps the input's resolution. */
    public void setOutResolution(int width, int height) {
    }

    /** Ignored here: the output keeps the input's audio. */
    public void setOutAudio(boolean keepAudio, String mixAudioFile, int mixStartMs, int mixEndMs) {
    }

    public void setOutFile(String path) {
        outFile = path;
    }

    /**
     * Blocks until the copy ends. Returns 0 on success, -1 when the input or output is missing or
     * unreadable, or when stop() was called (the partial output is then removed).
     */
    public int start() {
        if (inputFile == null || outFile == null) {
            return -1;
        }
        File in = new File(inputFile);
        File out = new File(outFile);
        long total = in.length();
        long done = 0;
        int lastPercent = -1;
        boolean ok = false;
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while (!stopped && (n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
                done += n;
                int percent = total > 0 ? (int) (done * 100 / total) : 100;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    report(percent);
                }
            }
            ok = !stopped;
        } catch (IOException e) {
            ok = false;
        }
        if (!ok) {
            out.delete();
            return -1;
        }
        if (lastPercent != 100) {
            report(100);
        }
        return 0;
    }

    /** Asks a running start() to give up; may be called from any thread. */
    public void stop() {
        stopped = true;
    }

    public void destroy() {
        listener = null;
    }

    private void report(int percent) {
        MediaProcessListener l = listener;
        if (l != null) {
            l.onMediaProgress(0, percent, null);
        }
    }
}
