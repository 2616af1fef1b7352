/*
 * Chooses which camera the app talks to and keeps the link to it alive. NetworkListener reports
 * LAN cameras through onServerListChanged, which follows the current camera by serial number,
 * relinks it at a new address, or picks the first camera. connectRemote instead pins a camera
 * reached at a given URL. Every link goes through link, which records the camera and URL and asks
 * CloudConnection to connect. After each close reported by CloudConnection, the reconnect runnable
 * runs three seconds later and links the same camera and URL again if no link has opened
 * meanwhile. The user count and software version reported over the link are written into the
 * current ServerInfo.
 */
package com.car.control.dvr;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.car.control.CarControlApplication;
import com.car.control.CloudConnection;
import com.car.control.util.NetworkListener;
import com.car.control.util.NetworkListener.ServerInfo;
import com.media.tool.TrackPoint;

import org.java_websocket.handshake.ServerHandshake;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the car camera the app works with. It listens for cameras on the LAN and links to the
 * first one found (CloudConnection), unless a remote camera was chosen (connectRemote); it links
 * again 3 s after the link drops while the camera is still current.
 */
public class DvrManager implements NetworkListener.NetworkCallback, CloudConnection.CloudListener2 {
	private static final String TAG = "CarSvc_DvrManager";
	private static final long RECONNECT_DELAY_MS = 3000;

	/**
	 * Replaced by getInstance whenever the application object changes.
	 */
	private static DvrManager instance;
	/**
	 * Held statically, so it outlives any one manager; only classes in this package set it.
	 */
	private static CameraPreviewView previewView;

	private final Context context;
	private final NetworkListener networkListener = new NetworkListener();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The last list from NetworkListener, recorded even while a remote camera is in use so that
	 * connectLocal can pick from it.
	 */
	private ArrayList<ServerInfo> lanServers = new ArrayList<ServerInfo>();
	/**
	 * Volatile so that a value set on one thread is seen by readers on other threads, such as the
	 * static getters.
	 */
	private volatile ServerInfo currentServer;
	/**
	 * Remembered so that the reconnect returns to the same address, whether a LAN URL or a remote
	 * one.
	 */
	private String currentUrl;
	private boolean remote;

	private final Runnable reconnect = new Runnable() {
		@Override
		public void run() {
			// Skips relinking when the camera was dropped in the meantime or a link is already
			// open again.
			if (currentServer != null && !CloudConnection.getInstance().isConnected()) {
				link(currentServer, currentUrl);
			}
		}
	};

	/**
	 * The manager of the running application (a new application object gets a new manager).
	 */
	public static synchronized DvrManager getInstance() {
		Context app = CarControlApplication.getInstance();
		// Compared by identity, so a new application object gets a new manager. The old manager
		// stops discovery, drops its pending reconnect and stops listening, so it no longer links
		// cameras.
		if (instance == null || instance.context != app) {
			if (instance != null) {
				instance.networkListener.stop();
				instance.handler.removeCallbacks(instance.reconnect);
				CloudConnection.getInstance().removeListener(instance);
			}
			instance = new DvrManager(app);
		}
		return instance;
	}

	private DvrManager(Context context) {
		this.context = context;
		CloudConnection.getInstance().addListener(this);
		networkListener.start(context, this);
	}

	/**
	 * @return the camera the app works with, or null when there is none
	 */
	public static ServerInfo getCurrentServer() {
		return getInstance().currentServer;
	}

	public static boolean isConnected() {
		// Calling this creates the manager on first use, which registers it with CloudConnection
		// and starts LAN discovery.
		return getInstance().currentServer != null && CloudConnection.getInstance().isConnected();
	}

	/**
	 * @return the current camera's software version, or null
	 */
	public String getSoftwareVersion() {
		ServerInfo server = currentServer;
		return server == null ? null : server.version;
	}

	/**
	 * Opens the screen that helps to join the camera's Wi-Fi and bind the camera to the account.
	 *
	 * @param newTask whether the screen starts in a new task (needed outside an activity)
	 */
	public void requestAddDevice(boolean newTask) {
		Intent intent = new Intent(context, DeviceConnectHelpActivity.class);
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static CameraPreviewView getPreviewView() {
		return previewView;
	}

	static void setPreviewView(CameraPreviewView view) {
		previewView = view;
	}

	/**
	 * @return the points of a track file (see TrackPoint.parseFile), or null
	 */
	public static List<TrackPoint> readTrackFile(String path) {
		return TrackPoint.parseFile(path);
	}

	/**
	 * Works with the first camera found on the LAN from now on.
	 */
	public void connectLocal() {
		remote = false;
		currentServer = null;
		// Drops any link, LAN or remote, before picking again; with no known LAN camera the
		// manager stays unlinked until onServerListChanged reports one.
		CloudConnection.getInstance().disconnect();
		if (!lanServers.isEmpty()) {
			link(lanServers.get(0));
		}
	}

	/**
	 * Works with a camera reached through the cloud relay at url from now on; LAN cameras are
	 * ignored until connectLocal.
	 */
	public void connectRemote(ServerInfo server, String url) {
		remote = true;
		link(server, url);
	}

	private void link(ServerInfo server) {
		link(server, "ws://" + server.host + ":" + server.port + "/");
	}

	private void link(ServerInfo server, String url) {
		Log.d(TAG, "link " + server + " at " + url);
		currentServer = server;
		currentUrl = url;
		// A pending reconnect is cancelled so that it cannot relink the previous camera after this
		// one.
		handler.removeCallbacks(reconnect);
		CloudConnection.getInstance().connect(url);
	}

	@Override
	public void onServerListChanged(ArrayList<ServerInfo> list, boolean found) {
		lanServers = list;
		// While a remote camera is in use, the LAN list is only recorded.
		if (remote) return;
		ServerInfo current = currentServer;
		for (ServerInfo s : list) {
			// The current camera is matched by serial number. At the same host and port, the newer
			// ServerInfo simply replaces it without relinking; at a new address it is linked again
			// there.
			if (current != null && s.serialNo.equals(current.serialNo)) {
				if (s.host.equals(current.host) && s.port == current.port) {
					currentServer = s;
				} else {
					link(s);
				}
				return;
			}
		}
		// The current camera is gone from the list, so the first camera found is linked; with an
		// empty list the camera is dropped and the link closed.
		if (!list.isEmpty()) {
			link(list.get(0));
		} else if (current != null) {
			currentServer = null;
			CloudConnection.getInstance().disconnect();
		}
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		Log.d(TAG, "linked to " + currentServer);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		// Every reported close schedules the check, and the runnable decides whether to relink.
		handler.postDelayed(reconnect, RECONNECT_DELAY_MS);
	}

	@Override
	public void onUserList(String accountName, int cloudID, ArrayList<UserInfo> users) {
		ServerInfo server = currentServer;
		// Records how many users are bound to the current camera; nothing is kept when no camera
		// is current.
		if (server != null) server.userCount = users.size();
	}

	@Override
	public void onSoftwareVersion(int status, String value) {
		ServerInfo server = currentServer;
		if (server != null) server.version = value;
	}
}
