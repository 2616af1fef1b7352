/*
 * A lazily created singleton whose connect hands over to DvrManager.connectLocal. getInstance is
 * synchronized, so concurrent first calls share one instance.
 */
package com.car.connection;

import com.car.control.dvr.DvrManager;

/**
 * The link to the camera the phone reaches directly on its Wi-Fi network.
 */
public class LocalDeviceConnection {
	private static LocalDeviceConnection instance;

	public static synchronized LocalDeviceConnection getInstance() {
		if (instance == null) {
			instance = new LocalDeviceConnection();
		}
		return instance;
	}

	/**
	 * Works with the camera found on the LAN from now on (the first one found, when it appears).
	 */
	public void connect() {
		DvrManager.getInstance().connectLocal();
	}
}
