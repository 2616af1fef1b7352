package com.car.control.remotetest;

import java.util.List;
import java.util.Set;

/**
 * What the GPS receiver reports about its satellites (NMEA GSV and GSA sentences).
 */
public interface SatelliteData {
	/** The satellites in view with their PRN and signal. */
	List<SatelliteInfo> getSatellitesInView();

	/** The PRNs of the satellites used in the fix. */
	Set<Integer> getUsedInFix();

	/** The fix: 1 none, 2 two-dimensional, 3 three-dimensional (0 when not reported). */
	int getFixType();
}
