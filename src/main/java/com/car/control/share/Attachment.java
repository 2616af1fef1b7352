/*
 * Holds one attachment's size, type, width, height, duration and url, and builds it from a JSON
 * object; fromJson returns null if reading fails.
 */
package com.car.control.share;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public final class Attachment implements Serializable {
	public int size;
	public int type;
	public int width;
	public int height;
	public int duration;
	public String url;

	public static Attachment fromJson(JSONObject json) {
		try {
			Attachment ret = new Attachment();
			// The opt getters give defaults for missing keys, so absent fields never fail; a null
			// json throws inside the try and yields null.
			ret.size = json.optInt("size");
			ret.type = json.optInt("type");
			ret.width = json.optInt("width");
			ret.height = json.optInt("height");
			ret.duration = json.optInt("duration");
			ret.url = json.optString("url");
			return ret;
		} catch (Exception e) {
			Log.e("Attachment", "fromJson exception:", e);
		}
		return null;
	}
}
