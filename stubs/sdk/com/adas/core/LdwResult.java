// Stand-in for the ADAS (lane and forward-collision warning) SDK (com.adas.core, not served by any
// registry): the lane departure warning result. Plain data.
package com.adas.core;

import android.graphics.Point;

public class LdwResult {

    /** One lane line: state 1 = detected; points = its start (top) and end (bottom) point. */
    public static class Lane {

        private final int state;
        private final Point[] points;

        public Lane(int state, Point[] points) {
            this.state = state;
            this.points = points;
        }

        public int getState() {
            return state;
        }

        public Point[] getPoints() {
            return points;
        }
    }

    private final Lane leftLane;
    private final Lane rightLane;
    private final int warningState;

    /** warningState > 0: the car is leaving its lane. */
    public LdwResult(Lane leftLane, Lane rightLane, int warningState) {
        this.leftLane = leftLane;
        this.rightLane = rightLane;
        this.warningState = warningState;
    }

    public Lane getLeftLane() {
        return leftLane;
    }

    public Lane getRightLane() {
        return rightLane;
    }

    public int getWarningState() {
        return warningState;
    }
}
