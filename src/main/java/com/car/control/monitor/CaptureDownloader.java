/*
 * Turns one alarm's content into the file paths the viewers show, and queues the downloads still
 * missing. download reads the time and capture keys from the content, builds the shared file stamp
 * and the folder for the sender, and calls paths once for videos and once for photos. paths fills
 * three entries per kind and adds a DownloadTask for each remote capture not yet on disk. The
 * queued tasks are recorded in the instance before they go to DownloadQueue, so that reset can
 * cancel them along with the instance.
 */
package com.car.control.monitor;

import android.util.Log;

import com.car.cloud.CloudMessage;
import com.car.control.AppDirectories;
import com.car.control.util.DownloadQueue;
import com.car.control.util.DownloadTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the captures of one alarm: up to three photos and three videos, one per camera (F
 * front, B rear, I inside), named in the alarm content by "imgurl", "imgurlrear", "imgurlinside",
 * "videourl", "videourlrear" and "videourlinside". A remote (http) capture is queued on the
 * DownloadQueue into AppDirectories.captureDir/&lt;serial&gt;; one already there is used as it is.
 *
 * The callbacks get three paths each (front, rear, inside): a local file, the URL of a capture
 * still downloading, "" for an empty entry, or {@link #NO_MAPPING_KEY} when the alarm has no such
 * key. Videos are reported only for an alarm that names a video; photos for one that names a photo
 * or nothing at all.
 *
 * A local file name is the camera letter, the alarm time (yyyyMMddHHmmss) and the last three
 * digits of the message id, then .jpg or .mp4, so the camera letter is always the 22nd character
 * from the end of the path.
 */
public class CaptureDownloader {

    private static final String TAG = "CaptureDownloader";

    public static final String NO_MAPPING_KEY = "no_mapping_key";

    private static final String[] PHOTO_KEYS = {"imgurl", "imgurlrear", "imgurlinside"};
    private static final String[] VIDEO_KEYS = {"videourl", "videourlrear", "videourlinside"};
    private static final String[] CAMERAS = {"F", "B", "I"};

    public interface CaptureCallback {
        void onVideoPathsReady(String... videoPaths);
    }

    public interface FileCallback {
        void onPhotoPathsReady(String... photoPaths);
    }

    /**
     * Dropped by reset, so the next getInstance starts with an empty task list.
     */
    private static CaptureDownloader instance;

    /** The tasks this instance queued, cancelled by reset. */
    private final List<DownloadTask> tasks = new ArrayList<>();

    public static synchronized CaptureDownloader getInstance() {
        if (instance == null) {
            instance = new CaptureDownloader();
        }
        return instance;
    }

    /** Cancels the downloads queued for the previous alarm and starts afresh. */
    public static synchronized void reset() {
        if (instance != null) {
            for (DownloadTask task : instance.tasks) {
                // Every task this instance ever queued is handed to cancelTask, whether it has
                // finished or not.
                DownloadQueue.getInstance().cancelTask(task);
            }
            instance = null;
        }
    }

    public void download(CloudMessage item, CaptureCallback captureCallback, FileCallback fileCallback,
            DownloadQueue.DownloadListener listener) {
        JSONObject json;
        try {
            json = new JSONObject(item.content);
        } catch (JSONException e) {
            // Content that cannot be parsed acts as an empty object: no keys match, so only the
            // photo callback runs, with three NO_MAPPING_KEY entries.
            json = new JSONObject();
        }
        // The content's own time takes priority over the message time; both are in seconds.
        long seconds = json.optLong("time", item.time);
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(seconds * 1000L))
                + String.format(Locale.US, "%03d", Math.abs(item.msgId) % 1000);
        // Captures are stored per sender, with the message's from field naming the folder.
        String dir = AppDirectories.captureDir + "/" + item.from;

        boolean hasVideo = hasAny(json, VIDEO_KEYS);
        boolean hasPhoto = hasAny(json, PHOTO_KEYS);
        List<DownloadTask> queued = new ArrayList<>();
        // The callbacks get the paths before any download is queued, so that a download ending
        // at once cannot be overwritten by its own URL.
        if (hasVideo) {
            captureCallback.onVideoPathsReady(paths(json, VIDEO_KEYS, ".mp4", stamp, dir, listener, queued));
        }
        if (hasPhoto || !hasVideo) {
            fileCallback.onPhotoPathsReady(paths(json, PHOTO_KEYS, ".jpg", stamp, dir, listener, queued));
        }
        // Locked on the class, the same lock that reset holds, so reset cannot see the task list
        // half updated.
        synchronized (CaptureDownloader.class) {
            tasks.addAll(queued);
        }
        for (DownloadTask task : queued) {
            Log.d(TAG, "queue " + task);
            DownloadQueue.getInstance().addTask(task);
        }
    }

    private static boolean hasAny(JSONObject json, String[] keys) {
        for (String key : keys) {
            if (json.has(key)) {
                return true;
            }
        }
        return false;
    }

    private String[] paths(JSONObject json, String[] keys, String ext, String stamp, String dir,
            DownloadQueue.DownloadListener listener, List<DownloadTask> queued) {
        String[] paths = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // A key absent from the content gives NO_MAPPING_KEY, which tells the caller that no
            // such capture exists.
            if (!json.has(keys[i])) {
                paths[i] = NO_MAPPING_KEY;
                continue;
            }
            String value = json.optString(keys[i]);
            if (value.isEmpty()) {
                // An empty value is passed on as the empty string.
                paths[i] = value;
            } else if (!value.startsWith("http")) {
                // A local path written back after an earlier download.
                paths[i] = new File(value).isFile() ? value : NO_MAPPING_KEY;
            } else {
                // The key's index picks the camera letter; for example index 1 of VIDEO_KEYS gives
                // B, followed by the stamp and .mp4.
                String fileName = CAMERAS[i] + stamp + ext;
                File local = new File(dir, fileName);
                // A file left by an earlier download is reused, so opening the same alarm again
                // queues nothing for it.
                if (local.isFile()) {
                    paths[i] = local.getPath();
                } else {
                    queued.add(new DownloadTask(fileName, listener, value, dir));
                    // The caller gets the URL while the download runs.
                    paths[i] = value;
                }
            }
        }
        return paths;
    }
}
