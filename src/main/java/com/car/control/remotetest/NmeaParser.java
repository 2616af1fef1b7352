package com.car.control.remotetest;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads NMEA 0183 text and keeps the satellite state it tells: GSV sentences give the satellites
 * in view, GSA sentences the fix and the satellites used in it, per system (talker GP GPS, GL
 * GLONASS, BD or GB BeiDou, GN combined). BeiDou PRNs are stored + 200. Sentences with a wrong
 * checksum are skipped. Listeners hear of each completed GSV cycle and each GSA, on the thread that
 * called parse.
 */
public class NmeaParser {
	private static final String TAG = "NmeaParser";
	private static final int BEIDOU_OFFSET = 200;

	public interface ParserListener {
		void onViewUpdateNotify();
	}

	private static NmeaParser instance;

	private final List<ParserListener> listeners = new CopyOnWriteArrayList<ParserListener>();
	/** Satellites in view per talker, from its last complete GSV cycle. */
	private final Map<String, List<SatelliteInfo>> inView = new HashMap<String, List<SatelliteInfo>>();
	/** The GSV cycle being read, per talker. */
	private final Map<String, List<SatelliteInfo>> pending = new HashMap<String, List<SatelliteInfo>>();
	private final Map<String, Set<Integer>> usedInFix = new HashMap<String, Set<Integer>>();
	private final Map<String, Integer> fixType = new HashMap<String, Integer>();

	private final SatelliteData data = new SatelliteData() {
		@Override
		public List<SatelliteInfo> getSatellitesInView() {
			synchronized (NmeaParser.this) {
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
		for (String line : nmea.split("[\r\n]+")) {
			boolean changed;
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
		if (s.length() < 7 || s.charAt(0) != '$') return false;
		int star = s.indexOf('*');
		if (star > 0) {
			int sum = 0;
			for (int i = 1; i < star; i++) sum ^= s.charAt(i);
			try {
				if (Integer.parseInt(s.substring(star + 1).trim(), 16) != sum) {
					Log.d(TAG, "bad checksum: " + s);
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
			s = s.substring(0, star);
		}
		String[] f = s.split(",", -1);
		String talker = f[0].substring(1, 3);
		String type = f[0].substring(3);
		if (!talker.equals("GP") && !talker.equals("GL") && !talker.equals("BD") && !talker.equals("GB")
				&& !talker.equals("GN")) {
			return false;
		}
		try {
			if (type.equals("GSV")) return parseGsv(talker, f);
			if (type.equals("GSA")) return parseGsa(talker, f);
		} catch (NumberFormatException e) {
			Log.d(TAG, "bad sentence: " + s);
		}
		return false;
	}

	/** $xxGSV,total,number,inView{,prn,elevation,azimuth,snr}... */
	private boolean parseGsv(String talker, String[] f) {
		int total = Integer.parseInt(f[1]);
		int number = Integer.parseInt(f[2]);
		List<SatelliteInfo> cycle = pending.get(talker);
		if (number == 1 || cycle == null) {
			cycle = new ArrayList<SatelliteInfo>();
			pending.put(talker, cycle);
		}
		for (int i = 4; i + 3 < f.length; i += 4) {
			if (f[i].isEmpty()) continue;
			int prn = prn(talker, Integer.parseInt(f[i]), 0);
			float snr = f[i + 3].isEmpty() ? 0 : Float.parseFloat(f[i + 3]);
			cycle.add(new SatelliteInfo(prn, snr));
		}
		if (number < total) return false;
		inView.put(talker, cycle);
		pending.remove(talker);
		return true;
	}

	/** $xxGSA,mode,fix,prn x12,pdop,hdop,vdop[,system] */
	private boolean parseGsa(String talker, String[] f) {
		int system = f.length > 18 && !f[18].isEmpty() ? Integer.parseInt(f[18]) : 0;
		Set<Integer> used = new HashSet<Integer>();
		for (int i = 3; i < 15 && i < f.length; i++) {
			if (!f[i].isEmpty()) used.add(prn(talker, Integer.parseInt(f[i]), system));
		}
		String key = talker.equals("GN") ? talker + system : talker;
		usedInFix.put(key, used);
		fixType.put(key, f[2].isEmpty() ? 0 : Integer.parseInt(f[2]));
		return true;
	}

	/** system: the NMEA 4.1 system id of a GSA (4 BeiDou), 0 when absent. */
	private static int prn(String talker, int prn, int system) {
		boolean beidou = talker.equals("BD") || talker.equals("GB") || system == 4;
		return beidou && prn <= 63 ? prn + BEIDOU_OFFSET : prn;
	}
}
