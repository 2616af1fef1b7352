/*
 * Builds the server record for the cloud-relayed camera and passes it, with the device's relay
 * address, to DvrManager.connectRemote. connect only posts the work to the main looper. When the
 * work runs, it reads the signed-in session's default device, and it does nothing when there is no
 * session, no device or no serial.
 */
package com.car.connection;

import android.os.Handler;
import android.os.Looper;

import com.car.cloud.CloudSession;
import com.car.cloud.DeviceInfo;
import com.car.control.cloud.CloudConfig;
import com.car.control.dvr.DvrManager;
import com.car.control.util.NetworkListener;

import java.net.URI;

/**
 * The link to the account's selected cloud device, a camera with its own mobile data that is not on
 * the phone's network: the cloud relays it at RELAY_URL + serial, where the camera answers as it
 * does on the LAN.
 */
public class RemoteDeviceConnection {
	public static final String RELAY_URL = "ws://carcloud.example:8020/device/";

	private static RemoteDeviceConnection instance;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized RemoteDeviceConnection getInstance() {
		if (instance == null) {
			instance = new RemoteDeviceConnection();
		}
		return instance;
	}

	/**
	 * Links to the session's selected device. The link is made from the main thread's queue, so a
	 * device selected right after this call is the one linked.
	 */
	public void connect() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CloudSession session = CloudConfig.getCloudSession();
				DeviceInfo device = session == null ? null : session.getDefaultDevice();
				if (device == null || device.serialNum.isEmpty()) {
					return;
				}
				NetworkListener.ServerInfo server = new NetworkListener.ServerInfo();
				server.serialNo = device.serialNum;
				// An empty nickname falls back to the serial, so the server always has a name to
				// show.
				server.name = device.nickname.isEmpty() ? device.serialNum : device.nickname;
				// Host and port are both taken from RELAY_URL, so changing that constant moves
				// both. URI.getPort gives -1 when the URL names no port.
				URI relay = URI.create(RELAY_URL);
				server.host = relay.getHost();
				server.port = relay.getPort();
				server.version = device.firmware;
				// The device's own address is its serial appended to RELAY_URL.
				DvrManager.getInstance().connectRemote(server, RELAY_URL + device.serialNum);
			}
		});
	}
}
