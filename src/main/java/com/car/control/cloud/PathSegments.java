/*
 * Holds a flat list of track points and a list of point sublists; toString reports the sublist
 * count and the total point count.
 */
package com.car.control.cloud;

import com.media.tool.TrackPoint;

import java.util.ArrayList;

final class PathSegments {
	public final ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
	// 分段的轨迹
	public final ArrayList<ArrayList<TrackPoint>> segments = new ArrayList<ArrayList<TrackPoint>>();

	public String toString() {
		return "segs:" + segments.size() + ",total:" + points.size();
	}
}
