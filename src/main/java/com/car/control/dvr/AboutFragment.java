/*
 * Holds a static helper that formats seconds as a clock string.
 */
package com.car.control.dvr;

import java.util.Locale;

/**
 * The camera's about page; other screens use its time format.
 */
public class AboutFragment {

	/**
	 * @return sec as hours:minutes:seconds, for example 3725 gives "01:02:05"
	 */
	public static String formatTime(int sec) {
		// Hours do not wrap, so 360000 gives "100:00:00".
		return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
	}
}
