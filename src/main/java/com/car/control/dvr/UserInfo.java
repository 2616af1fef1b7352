/*
 * Holds a bound user's id and display name, and toString shows them as name (uid).
 */
package com.car.control.dvr;

/**
 * A cloud user bound to the connected camera, as the camera lists them.
 */
public class UserInfo {
	public final String uid;
	public final String name;

	public UserInfo(String uid, String name) {
		this.uid = uid;
		this.name = name;
	}

	@Override
	public String toString() {
		return name + " (" + uid + ")";
	}
}
