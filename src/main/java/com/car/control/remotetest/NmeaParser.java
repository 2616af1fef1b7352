/*
 * Splits each line into fields, checks the XOR checksum, and sends GSV and GSA sentences to
 * handlers that update per-talker maps under the object's lock. The anonymous SatelliteData reads
 * those maps under the same lock and merges all talkers into new collections. Listeners are called
 * outside the lock, once per sentence that changed state. parsePosition is static, shares only the
 * field splitter and the coordinate conversion, and keeps no state between calls. getInstance
 * hands out one shared parser.
 */
package com.car.control.remotetest;

import android.util.Log;

import com.media.tool.TrackPoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads NMEA 0183 text and keeps the satellite state it tells: GSV sentences give the satellites
 * in view, GSA sentences the fix and the satellites used in it, per system (talker GP GPS, GL
 * GLONASS, BD or GB BeiDou, GN combined). BeiDou PRNs are stored + 200. Sentences with a wrong
 * checksum are skipped. Listeners hear of each completed GSV cycle and each GSA, on the thread that
 * called parse. parsePosition reads the position from RMC and GGA sentences.
 */
public class NmeaParser {
	private static final String TAG = "NmeaParser";
	private static final int BEIDOU_OFFSET = 200;
	/**
	 * 1852 m per nautical mile over 3600 s per hour, so one knot is about 0.514 m/s.
	 */
	private static final float METRES_PER_SECOND_PER_KNOT = 1852f / 3600f;

	public interface ParserListener {
		void onViewUpdateNotify();
	}

	private static NmeaParser instance;

	/**
	 * Copy-on-write, so parse can iterate while listeners add or remove themselves, even from
	 * inside a callback.
	 */
	private final List<ParserListener> listeners = new CopyOnWriteArrayList<ParserListener>();
	/** Satellites in view per talker, from its last complete GSV cycle. */
	private final Map<String, List<SatelliteInfo>> inView = new HashMap<String, List<SatelliteInfo>>();
	/** The GSV cycle being read, per talker. */
	private final Map<String, List<SatelliteInfo>> pending = new HashMap<String, List<SatelliteInfo>>();
	/**
	 * Keyed by talker, or for GN by talker plus system id ("GN0", "GN4"), so GN GSA sentences for
	 * different systems keep separate entries.
	 */
	private final Map<String, Set<Integer>> usedInFix = new HashMap<String, Set<Integer>>();
	/**
	 * Same keys as usedInFix; the value is the GSA fix field, 0 when that field is empty.
	 */
	private final Map<String, Integer> fixType = new HashMap<String, Integer>();

	private final SatelliteData data = new SatelliteData() {
		@Override
		public List<SatelliteInfo> getSatellitesInView() {
			synchronized (NmeaParser.this) {
				// A new list on each call, so callers may keep it, but the SatelliteInfo objects
				// in it are the parser's own instances.
				List<SatelliteInfo> all = new ArrayList<SatelliteInfo>();
				for (List<SatelliteInfo> l : inView.values()) all.addAll(l);
				return all;
			}
		}

		@Override
		public Set<Integer> getUsedInFix() {
			synchronized (NmeaParser.this) {
				Set<Integer> all = new HashSet<Integer>();
				for (Set<Integer> s : usedInFix.values()) all.addAll(s);
				return all;
			}
		}

		@Override
		public int getFixType() {
			synchronized (NmeaParser.this) {
				// The best fix of all keys wins: GP reporting 3 and GL reporting 1 gives 3, and
				// with no GSA read yet the result is 0.
				return fixType.isEmpty() ? 0 : Collections.max(fixType.values());
			}
		}
	};

	public static synchronized NmeaParser getInstance() {
		if (instance == null) {
			instance = new NmeaParser();
		}
		return instance;
	}

	public void addListener(ParserListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(ParserListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Forgets everything read so far.
	 */
	public synchronized void stop() {
		inView.clear();
		pending.clear();
		usedInFix.clear();
		fixType.clear();
	}

	/**
	 * The live state; it changes with every sentence parsed (see SatelliteSnapshot).
	 */
	public SatelliteData getSatelliteData() {
		return data;
	}

	/**
	 * @param nmea one or more sentences, one a line
	 */
	public void parse(String nmea) {
		if (nmea == null) return;
		// Splits on any run of CR and LF, so CRLF endings and blank lines make no extra sentences;
		// a leading empty piece fails the length check in fields.
		for (String line : nmea.split("[\r\n]+")) {
			boolean changed;
			// The lock covers one sentence at a time, so readers of getSatelliteData can get in
			// between sentences, and listeners run without holding it.
			synchronized (this) {
				changed = parseSentence(line.trim());
			}
			if (changed) {
				for (ParserListener l : listeners) {
					l.onViewUpdateNotify();
				}
			}
		}
	}

	/**
	 * @return whether the satellite state changed
	 */
	private boolean parseSentence(String s) {
		String[] f = fields(s);
		if (f == null || f[0].length() < 3) return false;
		// f[0] still begins with "$", so "$GPGSV" gives talker "GP" and type "GSV"; the length
		// check above keeps substring(1, 3) in range.
		String talker = f[0].substring(1, 3);
		String type = f[0].substring(3);
		if (!talker.equals("GP") && !talker.equals("GL") && !talker.equals("BD") && !talker.equals("GB")
				&& !talker.equals("GN")) {
			return false;
		}
		// Only NumberFormatException is handled. A bad number drops the rest of the sentence, but
		// satellites a GSV already added to its pending cycle stay there.
		try {
			if (type.equals("GSV")) return parseGsv(talker, f);
			if (type.equals("GSA")) return parseGsa(talker, f);
		} catch (NumberFormatException e) {
			Log.d(TAG, "bad sentence: " + s);
		}
		return false;
	}

	/**
	 * @return the fields of one sentence ("$" and checksum taken off), or null when it is none or
	 *         its checksum is wrong
	 */
	private static String[] fields(String s) {
		// Seven characters is the shortest accepted line, and a line that does not start with "$"
		// is not a sentence.
		if (s.length() < 7 || s.charAt(0) != '$') return null;
		int star = s.indexOf('*');
		// A line without "*" skips the check and is split whole.
		if (star > 0) {
			int sum = 0;
			// XOR of every character between "$" and "*". For a body "AB" this is 0x41 ^ 0x42 =
			// 0x03, so the suffix must parse as hex 3, and "03" and "3" both pass.
			for (int i = 1; i < star; i++) sum ^= s.charAt(i);
			try {
				if (Integer.parseInt(s.substring(star + 1).trim(), 16) != sum) {
					Log.d(TAG, "bad checksum: " + s);
					return null;
				}
			} catch (NumberFormatException e) {
				return null;
			}
			// Cuts off "*" and the checksum but keeps the "$".
			s = s.substring(0, star);
		}
		// The limit -1 keeps trailing empty fields, so field positions stay fixed even when the
		// last values are blank.
		return s.split(",", -1);
	}

	/**
	 * The fix of the last valid RMC sentence (time, position, speed, course), with the altitude of
	 * the last GGA sentence that has a fix.
	 *
	 * @param nmea one or more sentences, one a line
	 * @return the position, or null when no RMC sentence tells one
	 */
	public static TrackPoint parsePosition(String nmea) {
		if (nmea == null) return null;
		TrackPoint point = null;
		float altitude = 0;
		for (String line : nmea.split("[\r\n]+")) {
			String[] f = fields(line.trim());
			if (f == null) continue;
			try {
				// GGA field 6 is the fix quality, and empty or "0" means no fix, so its altitude
				// in field 9 is skipped. Only the sentence suffix is checked, so any talker
				// counts.
				if (f[0].endsWith("GGA") && f.length > 9 && !f[6].isEmpty() && !f[6].equals("0")) {
					altitude = Float.parseFloat(f[9]);
				} else if (f[0].endsWith("RMC") && f.length > 9 && f[2].equals("A")) {
					TrackPoint p = new TrackPoint();
					p.latitude = degrees(f[3], f[4].equals("S"));
					p.longitude = degrees(f[5], f[6].equals("W"));
					p.speed = f[7].isEmpty() ? 0 : Float.parseFloat(f[7]) * METRES_PER_SECOND_PER_KNOT;
					p.direction = f[8].isEmpty() ? 0 : Float.parseFloat(f[8]);
					// Each call makes its own formatter, because SimpleDateFormat keeps mutable
					// state and this method is static.
					SimpleDateFormat format = new SimpleDateFormat("ddMMyyHHmmss", Locale.US);
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					// The ddmmyy date and the first six characters of the time (hhmmss, fraction
					// dropped) are joined and read as UTC, then turned into seconds. A time
					// shorter than six characters throws StringIndexOutOfBoundsException, which is
					// caught below.
					p.time = format.parse(f[9] + f[1].substring(0, 6)).getTime() / 1000;
					point = p;
				}
			} catch (NumberFormatException | ParseException | StringIndexOutOfBoundsException e) {
				Log.d(TAG, "bad sentence: " + line);
			}
		}
		// The altitude comes from the last GGA with a fix anywhere in the text, before or after
		// the RMC used, and is 0 when there is none.
		if (point != null) point.altitude = altitude;
		return point;
	}

	/** ddmm.mmmm (dddmm.mmmm) to degrees. */
	private static double degrees(String value, boolean negative) {
		double v = Double.parseDouble(value);
		// Example: "4807.038" gives 48 degrees plus 7.038 minutes, so 48 + 7.038 / 60 ≈ 48.1173.
		// Longitudes in dddmm.mmmm work the same way.
		int degrees = (int) (v / 100);
		double result = degrees + (v - degrees * 100) / 60;
		return negative ? -result : result;
	}

	/** $xxGSV,total,number,inView{,prn,elevation,azimuth,snr}... */
	private boolean parseGsv(String talker, String[] f) {
		int total = Integer.parseInt(f[1]);
		int number = Integer.parseInt(f[2]);
		List<SatelliteInfo> cycle = pending.get(talker);
		// Message 1 starts a new cycle, and so does any message when no cycle is open, so a cycle
		// joined part-way holds only the satellites seen from then on.
		if (number == 1 || cycle == null) {
			cycle = new ArrayList<SatelliteInfo>();
			pending.put(talker, cycle);
		}
		// Each satellite takes four fields from index 4: PRN, elevation, azimuth, SNR. A block cut
		// short by the end of the sentence is skipped, and so is a block with an empty PRN.
		for (int i = 4; i + 3 < f.length; i += 4) {
			if (f[i].isEmpty()) continue;
			// GSV carries no system id, so here only BD and GB talkers get the BeiDou offset.
			int prn = prn(talker, Integer.parseInt(f[i]), 0);
			float snr = f[i + 3].isEmpty() ? 0 : Float.parseFloat(f[i + 3]);
			cycle.add(new SatelliteInfo(prn, snr));
		}
		// Only a message numbered at or past total publishes the cycle and notifies; earlier
		// messages return false.
		if (number < total) return false;
		inView.put(talker, cycle);
		pending.remove(talker);
		return true;
	}

	/** $xxGSA,mode,fix,prn x12,pdop,hdop,vdop[,system] */
	private boolean parseGsa(String talker, String[] f) {
		// Index 18 is the system id field that NMEA 4.1 adds; older sentences give 0.
		int system = f.length > 18 && !f[18].isEmpty() ? Integer.parseInt(f[18]) : 0;
		Set<Integer> used = new HashSet<Integer>();
		// Indices 3 to 14 are the twelve PRN slots. Empty slots are skipped, and a shorter
		// sentence reads only the slots it has.
		for (int i = 3; i < 15 && i < f.length; i++) {
			if (!f[i].isEmpty()) used.add(prn(talker, Integer.parseInt(f[i]), system));
		}
		// Example: a GN GSA with system 4 is stored under "GN4", and one without a system id under
		// "GN0".
		String key = talker.equals("GN") ? talker + system : talker;
		usedInFix.put(key, used);
		fixType.put(key, f[2].isEmpty() ? 0 : Integer.parseInt(f[2]));
		return true;
	}

	/** system: the NMEA 4.1 system id of a GSA (4 BeiDou), 0 when absent. */
	private static int prn(String talker, int prn, int system) {
		boolean beidou = talker.equals("BD") || talker.equals("GB") || system == 4;
		// Example: BD PRN 5 becomes 205, while GP PRN 5 stays 5. BeiDou PRNs above 63 are left as
		// they are.
		return beidou && prn <= 63 ? prn + BEIDOU_OFFSET : prn;
	}
}
