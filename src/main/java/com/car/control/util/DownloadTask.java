/*
 * execute runs on the queue thread. It returns with no callback when the task is already
 * cancelled; otherwise it reports start, creates the folder and opens the URL with timeouts. It
 * streams the body while reporting each new whole percent, then renames the temporary file only
 * when the read was neither cancelled nor short. Every path through execute deletes the temporary
 * file, and onDownloadEnd always follows onDownloadStart, with false on any error.
 */
package com.car.control.util;

import android.util.Log;

import com.car.common.util.Cancelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP download into dir/fileName, run by {@link DownloadQueue}. The body goes to
 * fileName + ".tmp" first and is moved into place only when complete, so a file under the final
 * name is always whole. The listener hears start, progress in percent and the end, on the queue's
 * thread.
 */
public class DownloadTask implements Cancelable {

    private static final String TAG = "DownloadTask";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 20000;

    private final String fileName;
    private final DownloadQueue.DownloadListener listener;
    private final String url;
    private final String dir;
    /**
     * Volatile because cancel is called from other threads while execute reads it on the queue
     * thread.
     */
    private volatile boolean canceled;

    public DownloadTask(String fileName, DownloadQueue.DownloadListener listener, String url, String dir) {
        this.fileName = fileName;
        this.listener = listener;
        this.url = url;
        this.dir = dir;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return dir + "/" + fileName;
    }

    /** A new task for the same file, URL and listener, to be queued again (a retry). */
    public DownloadTask copy() {
        // A cancelled task stays cancelled, so a retry needs this fresh copy with the flag
        // cleared.
        return new DownloadTask(fileName, listener, url, dir);
    }

    /**
     * A task still waiting is skipped without any callback; a running one stops and ends as
     * failed.
     */
    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public void execute() {
        if (canceled) {
            return;
        }
        if (listener != null) {
            listener.onDownloadStart(this);
        }
        boolean ok = false;
        File target = new File(getFilePath());
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                // If mkdirs fails, opening the temporary file later throws, and the task ends as
                // failed.
                parent.mkdirs();
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A non-200 answer ends the task as failed through the catch below.
                throw new IOException("HTTP " + code + " for " + url);
            }
            // -1 when the server gives no length; then no progress is sent and any read that
            // reaches the end is accepted.
            long length = conn.getContentLengthLong();
            long done = 0;
            int lastPercent = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Cancel is checked before every read, so a cancelled task stops after the current
                // buffer.
                while (!canceled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (length > 0) {
                        // Example: 3000 of 8000 bytes gives 37. Only changes are sent, so there
                        // are at most 101 progress calls, 0 to 100.
                        int percent = (int) (done * 100 / length);
                        if (percent != lastPercent && listener != null) {
                            lastPercent = percent;
                            listener.onDownloadProgress(this, percent);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A short read, such as a connection closed early, or a cancel keeps ok false and
            // leaves any existing file under the target name untouched.
            if (!canceled && (length < 0 || done == length)) {
                if (target.exists()) {
                    // What renameTo does with an existing target depends on the platform, so the
                    // old file is removed first.
                    target.delete();
                }
                ok = temp.renameTo(target);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "download " + url + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // After a successful rename the temporary file no longer exists, so this only removes
            // what is left of failed or cancelled downloads.
            if (temp.exists()) {
                temp.delete();
            }
        }
        if (listener != null) {
            // Called once for every task that reported start, outside the try, so an exception
            // thrown here is not caught as a download failure.
            listener.onDownloadEnd(this, ok);
        }
    }

    @Override
    public String toString() {
        return "DownloadTask{" + url + " -> " + getFilePath() + "}";
    }
}
