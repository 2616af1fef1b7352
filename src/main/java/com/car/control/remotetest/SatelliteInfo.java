/*
 * Holds one satellite's PRN, SNR and display colour as public mutable fields, and orders instances
 * by falling SNR, then rising PRN.
 */
package com.car.control.remotetest;

/**
 * One satellite in view. Satellites sort strongest signal first (then by PRN), so a chart that
 * shows only some shows the strongest.
 */
public class SatelliteInfo implements Comparable<SatelliteInfo> {
	/** GPS 1-32, GLONASS 65-96, BeiDou 201 and up (BeiDou's own number + 200). */
	public int prn;
	/** Signal to noise ratio in dB-Hz, 0 when not tracked. */
	public float snr;
	/** The colour that marks the satellite: green when used in the fix, grey otherwise. */
	public int color;

	public SatelliteInfo(int prn, float snr) {
		this.prn = prn;
		this.snr = snr;
	}

	@Override
	public int compareTo(SatelliteInfo other) {
		// The arguments are swapped so higher SNR sorts first: SNR 40 comes before 35, and two
		// satellites at 40 are ordered by PRN.
		int bySnr = Float.compare(other.snr, snr);
		return bySnr != 0 ? bySnr : Integer.compare(prn, other.prn);
	}

	@Override
	public String toString() {
		return prn + ":" + snr;
	}
}
