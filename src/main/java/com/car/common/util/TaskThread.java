/*
 * Runs Cancelable work on one daemon thread. addTask appends under the queue lock and wakes run,
 * which waits while the queue is empty, takes the head, records it as current and executes it
 * outside the lock, so cancel and hasDuplicate can read current meanwhile. After quit, nothing new
 * is accepted, the waiting items are gone, and the loop returns at its next check.
 */
package com.car.common.util;

import android.util.Log;

import java.util.LinkedList;

/**
 * A worker thread that runs queued {@link Cancelable} items one at a time, in the order they were
 * added. {@link #cancel()} cancels the item running now; {@link #quit()} drops the items still
 * waiting and ends the thread once the running item returns.
 */
public class TaskThread extends Thread {

    private static final String TAG = "TaskThread";

    /** Also the lock for {@link #current} and {@link #quit}. */
    private final LinkedList<Cancelable> queue = new LinkedList<Cancelable>();
    private Cancelable current;
    private boolean quit;

    public TaskThread(String name) {
        super(name);
        // As a daemon, a thread still waiting for work does not keep the JVM from exiting.
        setDaemon(true);
    }

    /**
     * Queues an item behind the ones already waiting. Ignored after {@link #quit()}.
     */
    public void addTask(Cancelable task) {
        if (task == null) {
            return;
        }
        synchronized (queue) {
            if (quit) {
                return;
            }
            queue.add(task);
            // Wakes run if it is waiting on an empty queue.
            queue.notifyAll();
        }
    }

    /**
     * Whether an item waiting or running now is a duplicate of {@code task}, as
     * {@link Cancelable#isDuplicate(Cancelable)} of {@code task} tells.
     */
    public boolean hasDuplicate(Cancelable task) {
        synchronized (queue) {
            if (current != null && task.isDuplicate(current)) {
                return true;
            }
            for (Cancelable queued : queue) {
                if (task.isDuplicate(queued)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Cancels the item running now, if any. Waiting items still run afterwards.
     */
    public void cancel() {
        Cancelable running;
        synchronized (queue) {
            // current is read under the lock but cancelled outside it, so an item's cancel never
            // runs while the queue lock is held. The item may already have finished by the time
            // cancel is called.
            running = current;
        }
        if (running != null) {
            running.cancel();
        }
    }

    /**
     * Drops the waiting items and ends the thread after the running item returns.
     */
    public void quit() {
        synchronized (queue) {
            quit = true;
            queue.clear();
            queue.notifyAll();
        }
    }

    @Override
    public void run() {
        for (;;) {
            Cancelable task;
            synchronized (queue) {
                // Loops rather than waiting once, because a wake-up, including an interrupt, may
                // come with the queue still empty.
                while (!quit && queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        // Woken early: check the queue and the quit flag again.
                    }
                }
                // Checked after waiting, so once quit is set no item runs, even one added just
                // before; quit also cleared the queue.
                if (quit) {
                    return;
                }
                task = queue.poll();
                current = task;
            }
            try {
                // Runs outside the lock, so addTask, hasDuplicate and cancel are not blocked by a
                // long task.
                task.execute();
            } catch (RuntimeException e) {
                // A failing item is logged and the loop goes on to the next one. Throwables other
                // than RuntimeException end the thread.
                Log.w(TAG, getName() + ": task failed", e);
            } finally {
                synchronized (queue) {
                    // Cleared even when execute throws, so cancel and hasDuplicate stop seeing the
                    // finished item.
                    current = null;
                }
            }
        }
    }
}
