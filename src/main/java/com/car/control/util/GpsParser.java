/*
 * Filters and optionally orders the track points parsed from a device's GPS data. parse turns raw
 * bytes into points with TrackPoint.parse and hands them to parseGpsList. That method drops null
 * points, and when asked also points without a position or time, then sorts them by time and keeps
 * just the first. It returns null instead of an empty list.
 */
package com.car.control.util;

import com.media.tool.TrackPoint;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Turns the GPS data a device stores (the text format documented on TrackPoint.parseFile, as the
 * cloud serves a day of it) into track points.
 */
public final class GpsParser {

    private GpsParser() {
    }

    /**
     * Parses GPS file bytes, then filters them as parseGpsList does.
     *
     * @return the points, or null when the data holds none
     */
    public static List<TrackPoint> parse(byte[] data, boolean validOnly, boolean firstOnly, boolean sortByTime) {
        if (data == null) {
            return null;
        }
        return parseGpsList(TrackPoint.parse(new ByteArrayInputStream(data)), validOnly, firstOnly, sortByTime);
    }

    /**
     * @param points     parsed points (TrackPoint.parseFile), may be null
     * @param validOnly  keep only points with a position (TrackPoint.isValid) and a time
     * @param firstOnly  keep only the first point that remains
     * @param sortByTime order by time, oldest first (equal times keep their order)
     * @return a new list, or null when no point remains
     */
    public static List<TrackPoint> parseGpsList(List<TrackPoint> points, boolean validOnly, boolean firstOnly,
                                                boolean sortByTime) {
        if (points == null) {
            return null;
        }
        List<TrackPoint> result = new ArrayList<TrackPoint>();
        for (TrackPoint p : points) {
            // A time of 0 counts as no time.
            if (p == null || (validOnly && (!p.isValid() || p.time == 0))) {
                continue;
            }
            result.add(p);
        }
        if (sortByTime) {
            // Collections.sort is stable, so points with equal times keep their parsed order.
            Collections.sort(result, new Comparator<TrackPoint>() {
                @Override
                public int compare(TrackPoint a, TrackPoint b) {
                    return Long.compare(a.time, b.time);
                }
            });
        }
        // This runs after sorting, so with sortByTime the kept point is the earliest; without it,
        // the point kept is the first in file order.
        if (firstOnly && result.size() > 1) {
            result = new ArrayList<TrackPoint>(result.subList(0, 1));
        }
        // Callers must test for null, since an empty list is never returned.
        return result.isEmpty() ? null : result;
    }
}
