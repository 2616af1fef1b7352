package com.car.control.carlife;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtils {

	// Start of the current day in seconds since the epoch (milliseconds of the current second are kept)
	public static long todayStartSeconds() {
		Date current_date = new Date();
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(current_date);
		// Milliseconds since local midnight, leaving out the current second's milliseconds. For
		// example, 01:02:03 gives 3,723,000.
		long hms = gc.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
				+ gc.get(Calendar.MINUTE) * 60 * 1000
				+ gc.get(Calendar.SECOND) * 1000;
		Date d = new Date(current_date.getTime() - hms);
		return d.getTime() / 1000;
	}

	public static long yesterdayStartSeconds() {
		return todayStartSeconds() - 24 * 60 * 60;
	}
}
