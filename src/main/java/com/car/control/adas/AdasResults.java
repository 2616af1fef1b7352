/*
 * Turns the camera's "adas" JSON report into an AdasResults holding the calibration, the lane
 * result and the collision result. Each part is built only when its object is present in the
 * report. fromJson reads the three parts independently and uses lane to build each side of the
 * lane result, and the getters just hand back what was built. Missing numbers fall back to the
 * org.json opt defaults rather than failing.
 */
package com.car.control.adas;

import android.graphics.Point;

import com.adas.core.AdasConfig;
import com.adas.core.ItemDialog;
import com.adas.core.LdwResult;
import com.adas.core.PostUploader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One frame of the camera's ADAS results: the calibration, the lane departure warning and the
 * forward collision warning, in the camera's detection coordinates.
 */
public class AdasResults {
	private final AdasConfig config;
	private final LdwResult ldwResults;
	private final ItemDialog fcwResults;

	public AdasResults(AdasConfig config, LdwResult ldwResults, ItemDialog fcwResults) {
		this.config = config;
		this.ldwResults = ldwResults;
		this.fcwResults = fcwResults;
	}

	public AdasConfig getConfig() {
		return config;
	}

	public LdwResult getLdwResults() {
		return ldwResults;
	}

	public ItemDialog getFcwResults() {
		return fcwResults;
	}

	/**
	 * Reads the camera's "adas" report; a part that is missing is null:
	 * <pre>
	 * "config": {"x","y","showdistance"}
	 * "ldw": {"left": lane, "right": lane, "warning"}, lane = {"state", "points": [[x,y],[x,y]]}
	 * "fcw": {"state", "cars": [{"distance","x","y","w","h"}]}
	 * </pre>
	 */
	public static AdasResults fromJson(JSONObject json) {
		AdasConfig config = null;
		JSONObject c = json.optJSONObject("config");
		if (c != null) {
			// optDouble yields NaN and optInt 0 for a missing key, so a partial config object
			// still builds an AdasConfig.
			config = new AdasConfig((float) c.optDouble("x"), (float) c.optDouble("y"), c.optInt("showdistance"));
		}
		LdwResult ldw = null;
		JSONObject l = json.optJSONObject("ldw");
		if (l != null) {
			ldw = new LdwResult(lane(l.optJSONObject("left")), lane(l.optJSONObject("right")), l.optInt("warning"));
		}
		ItemDialog fcw = null;
		JSONObject f = json.optJSONObject("fcw");
		if (f != null) {
			JSONArray list = f.optJSONArray("cars");
			// A missing "cars" array gives an empty car list, and the fcw result is still built
			// with its state.
			ItemDialog.Car[] cars = new ItemDialog.Car[list == null ? 0 : list.length()];
			for (int i = 0; i < cars.length; i++) {
				JSONObject car = list.optJSONObject(i);
				cars[i] = new ItemDialog.Car((float) car.optDouble("distance"),
						new PostUploader(car.optInt("x"), car.optInt("y"), car.optInt("w"), car.optInt("h")));
			}
			fcw = new ItemDialog(f.optInt("state"), cars);
		}
		return new AdasResults(config, ldw, fcw);
	}

	/**
	 * Always returns a lane with exactly two points. A missing lane becomes state 0 with both
	 * points at (0,0), a missing or short points array fills the gaps with (0,0), and points
	 * beyond the second are ignored.
	 */
	private static LdwResult.Lane lane(JSONObject lane) {
		if (lane == null) {
			return new LdwResult.Lane(0, new Point[]{new Point(), new Point()});
		}
		JSONArray p = lane.optJSONArray("points");
		Point[] points = new Point[2];
		for (int i = 0; i < 2; i++) {
			JSONArray xy = p == null ? null : p.optJSONArray(i);
			points[i] = xy == null ? new Point() : new Point(xy.optInt(0), xy.optInt(1));
		}
		return new LdwResult.Lane(lane.optInt("state"), points);
	}
}
