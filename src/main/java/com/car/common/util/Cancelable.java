/*
 * Adds to Task the two hooks TaskThread uses on queued work: cancel, called from outside the task
 * thread while execute runs, and isDuplicate, which hasDuplicate asks about each waiting or
 * running item.
 */
package com.car.common.util;

/**
 * A {@link Task} that a {@link TaskThread} queues and that can be told to stop while it runs.
 */
public interface Cancelable extends Task {

    /**
     * Asks the running work to stop. Called from another thread than the task thread.
     */
    void cancel();

    /**
     * Whether this item does the same work as {@code other}, so that it need not be queued again
     * (see {@link TaskThread#hasDuplicate(Cancelable)}). By default no two items are duplicates.
     */
    default boolean isDuplicate(Cancelable other) {
        return false;
    }
}
