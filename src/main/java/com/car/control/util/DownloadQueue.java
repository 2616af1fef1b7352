/*
 * Wraps one TaskThread, created and started in the private constructor of the lazily made
 * singleton. addTask hands tasks to that thread. cancelTask only sets the task's own flag, which
 * the task checks when it starts and during its read loop.
 */
package com.car.control.util;

import com.car.common.util.TaskThread;

/**
 * The app's download queue: one worker thread that runs the added {@link DownloadTask}s one after
 * the other, in the order they were added. Listener callbacks come on that thread.
 */
public class DownloadQueue {

    public interface DownloadListener {
        void onDownloadStart(DownloadTask task);

        void onDownloadEnd(DownloadTask task, boolean succeed);

        /** percent 0-100; only sent when the server gives the length. */
        void onDownloadProgress(DownloadTask task, int progress);
    }

    private static DownloadQueue instance;

    private final TaskThread thread;

    private DownloadQueue() {
        thread = new TaskThread("DownloadQueue");
        thread.start();
    }

    public static synchronized DownloadQueue getInstance() {
        if (instance == null) {
            instance = new DownloadQueue();
        }
        return instance;
    }

    public void addTask(DownloadTask task) {
        thread.addTask(task);
    }

    /** Drops a waiting task, or stops the running one (which then ends as failed). */
    public void cancelTask(DownloadTask task) {
        if (task != null) {
            // Null is ignored. The task need not be in this queue, because cancelling only marks
            // the task itself.
            task.cancel();
        }
    }
}
