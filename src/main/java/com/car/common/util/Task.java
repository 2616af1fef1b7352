package com.car.common.util;

/**
 * A unit of work run on a {@link TaskThread}.
 */
public interface Task {

    /**
     * Runs the work on the task thread.
     */
    void execute();
}
