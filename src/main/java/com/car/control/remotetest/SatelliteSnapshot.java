/*
 * Copies the satellites, the used PRNs and the fix type once, in the constructor, and afterwards
 * hands out read-only views of those copies.
 */
package com.car.control.remotetest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A copy of satellite data taken at one moment, which later sentences do not change.
 */
public class SatelliteSnapshot implements SatelliteData {
	private final List<SatelliteInfo> inView = new ArrayList<SatelliteInfo>();
	private final Set<Integer> usedInFix;
	private final int fixType;

	public SatelliteSnapshot(SatelliteData data) {
		for (SatelliteInfo s : data.getSatellitesInView()) {
			// New SatelliteInfo objects, so later changes to the source's instances don't reach
			// the snapshot; the colour is not copied and starts at 0.
			inView.add(new SatelliteInfo(s.prn, s.snr));
		}
		usedInFix = new HashSet<Integer>(data.getUsedInFix());
		fixType = data.getFixType();
	}

	@Override
	public List<SatelliteInfo> getSatellitesInView() {
		return Collections.unmodifiableList(inView);
	}

	@Override
	public Set<Integer> getUsedInFix() {
		return Collections.unmodifiableSet(usedInFix);
	}

	@Override
	public int getFixType() {
		return fixType;
	}
}
