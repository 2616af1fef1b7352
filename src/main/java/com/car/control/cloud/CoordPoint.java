/*
 * Immutable pairing of a latitude and longitude with the coordinate system they are expressed in.
 */
package com.car.control.cloud;

import com.media.tool.TrackPoint;

/**
 * A map position together with its coordinate system (one of TrackPoint's COORD_TYPE_ constants),
 * so that each map can convert it to its own system before use.
 */
final class CoordPoint {
	final int coordType;
	final double latitude;
	final double longitude;

	CoordPoint(int coordType, double latitude, double longitude) {
		this.coordType = coordType;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * The same rule as TrackPoint.isValid: numbers in range and not both 0.
	 */
	boolean isValid() {
		// Delegates to a throwaway TrackPoint so that both types apply one validity rule;
		// coordType plays no part.
		TrackPoint p = new TrackPoint();
		p.latitude = latitude;
		p.longitude = longitude;
		return p.isValid();
	}

	public String toString() {
		return "(" + latitude + "/" + longitude + ",type=" + coordType + ")";
	}
}
