/*
 * Two coordinate pairs; isSamePoint treats them as one point when both axes differ by under
 * 0.0001.
 */
package com.car.control.cloud;

final class PointPair {
	double x1;

	double y1;

	double x2;

	double y2;

	boolean isSamePoint() {
		return Math.abs(x1 - x2) < 0.0001 && Math.abs(y1 - y2) < 0.0001;
	}

	public String toString() {
		return "(" + x1 + "/" + y1 + "-" + x2 + "/" + y2 + ")";
	}
}
