/*
 * Copies a SatelliteData into its own list, set and fix type on each update, and colours every
 * satellite by whether its PRN is in the used set. All access is synchronized on the manager, and
 * getSatellites hands out a copy of the list.
 */
package com.car.control.remotetest;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The satellite state shown by the factory test: the satellites in view and which of them the fix
 * uses, as of the last update.
 */
public class SatelliteInfoManager {
	private final List<SatelliteInfo> satellites = new ArrayList<SatelliteInfo>();
	private final Set<Integer> usedInFix = new HashSet<Integer>();
	private int fixType;

	public synchronized void clear() {
		satellites.clear();
		usedInFix.clear();
		fixType = 0;
	}

	public synchronized void update(SatelliteData data) {
		// Clearing first makes a satellite missing from the new data disappear. The used set has
		// to be filled before the loop, because the colours depend on it.
		clear();
		usedInFix.addAll(data.getUsedInFix());
		fixType = data.getFixType();
		for (SatelliteInfo s : data.getSatellitesInView()) {
			SatelliteInfo info = new SatelliteInfo(s.prn, s.snr);
			info.color = usedInFix.contains(s.prn) ? Color.GREEN : Color.GRAY;
			satellites.add(info);
		}
	}

	/**
	 * @param prn -1 for any satellite
	 * @return whether there is a 2D or 3D fix (that uses prn)
	 */
	public synchronized boolean isFixAvailable(int prn) {
		// A fix type of 1 (none) or 0 (not reported) gives false, whatever prn is.
		return fixType >= 2 && (prn < 0 || usedInFix.contains(prn));
	}

	/**
	 * @param prn -1 for any satellite
	 * @return whether the fix uses prn (or any satellite)
	 */
	public synchronized boolean isUsedInFix(int prn) {
		return prn < 0 ? !usedInFix.isEmpty() : usedInFix.contains(prn);
	}

	public synchronized List<SatelliteInfo> getSatellites() {
		return new ArrayList<SatelliteInfo>(satellites);
	}

	@Override
	public synchronized String toString() {
		return "fix=" + fixType + " used=" + usedInFix + " inView=" + satellites;
	}
}
