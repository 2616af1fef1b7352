/*
 * Downloads one remote file to a local path on whichever thread runs it, and reports start,
 * whole-percent progress and a success flag to an optional listener. The body is streamed into a
 * sibling file with a ".tmp" suffix. It is renamed onto the target only after both streams are
 * closed, so a reader of the target path never sees a body this task is still writing. If the
 * target already exists, the task reports success without writing anything. Malformed URLs and I/O
 * failures report onFinish with false, and the connection is disconnected in the outer finally on
 * every path.
 */
package com.car.ad;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class AdDownloadTask implements Runnable {
    /**
     * Optional; every callback is guarded against null, so a task can run without a listener.
     */
    private DownloadListener listener;
    private String url;
    private String path;

    AdDownloadTask(String path, String url, DownloadListener listener) {
        this.path = path;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        String pathName = path;
        try {
            if (listener != null) {
                listener.onStart(this);
                listener.onProgress(this, 0);
            }

            try {
                URL servurl = new URL(url);
                conn = (HttpURLConnection) servurl.openConnection();
                String pathTempName = pathName + ".tmp";
                Log.d("CarAD_ADDownloadTask", "pathName = " + pathName);
                File update = new File(pathName);
                File tempFile = new File(pathTempName);
                // The response stream is obtained before the existence check, so a request is made
                // even when the target exists; the early return below closes that stream.
                InputStream is = conn.getInputStream();
                if (update.exists()) {
                    Log.i("CarAD_ADDownloadTask", "file exists,return");
                    is.close();
                    if (listener != null) {
                        listener.onFinish(this, true);
                    }
                    return;
                }
                // A leftover ".tmp" from an earlier run is removed before a fresh empty one is
                // created.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                File parentFile = update.getParentFile();
                String dir = parentFile.getAbsolutePath();
                Log.i("CarAD_ADDownloadTask", "dir = " + dir);
                File fileDir = new File(dir);
                // Creates any missing directories of the target so that createNewFile and the
                // output stream can open the ".tmp" file.
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                // Download into a temporary file first, then move it into place.
                tempFile.createNewFile();
                OutputStream os = new FileOutputStream(tempFile);
                byte buffer[] = new byte[1024];
                int readLen;
                int length;
                int downloadSize;
                int percent;
                int lastPercent;
                lastPercent = 0;
                downloadSize = 0;
                // getContentLength returns -1 when the server sends no length. The percent then
                // comes out negative (1024 bytes gives -102400), never exceeds lastPercent, and
                // only the 0 and 100 callbacks are sent.
                length = conn.getContentLength();
                readLen = is.read(buffer);
                while (readLen != -1) {

                    os.write(buffer, 0, readLen);
                    downloadSize = downloadSize + readLen;
                    // Example: 2048 of 8192 bytes gives 0.25 * 100 = 25; the float math avoids
                    // integer division truncating to 0 before scaling.
                    percent = (int) (1.0f * downloadSize / length * 100);
                    // Progress is reported only when the whole percent rises, so a 1 MB body read
                    // 1 KB at a time yields at most about 100 callbacks rather than about 1000.
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        if (listener != null) {
                            listener.onProgress(this, lastPercent);
                        }
                    }
                    readLen = is.read(buffer);
                }
                os.flush();
                os.close();
                is.close();

                tempFile.renameTo(update);

                if (listener != null) {
                    listener.onProgress(this, 100);
                    listener.onFinish(this, true);
                }
                // Removes the ".tmp" file if it is still present after the rename.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFinish(this, false);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFinish(this, false);
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * run() calls onStart and onProgress(0) first. It then calls either onFinish alone (early exit
     * or error), or further progress updates, then onProgress(100) and onFinish(true), all on the
     * running thread.
     */
    interface DownloadListener {
        void onStart(AdDownloadTask task);

        void onProgress(AdDownloadTask task, int pecent);

        void onFinish(AdDownloadTask task, boolean success);
    }
}
