/*
 * Discovers cameras on the current Wi-Fi network over UDP and keeps them in a map keyed by serial
 * number. start launches one thread that runs listen. Every PROBE_INTERVAL_MS it probes the
 * targets from probeTargets, then waits up to 500 ms for one answer, merges it in onAnswer and
 * drops stale entries in expire. When either changed the list, report posts a copy to the main
 * thread. stop clears running and closes the socket, which ends a blocked receive. The servers map
 * is shared by that thread and report's snapshot, so every access holds its lock.
 */
package com.car.control.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the car cameras on the phone's Wi-Fi network. Every PROBE_INTERVAL_MS it sends the
 * datagram {"f":"discover"} to UDP port DISCOVERY_PORT of the network's gateway (a camera in
 * access-point mode is the gateway) and of the network's broadcast address. Each camera answers
 * {"f":"discover","sn","name","port","users","version"}, where port is its command port (see
 * com.car.control.CloudConnection). A camera that has not answered for EXPIRE_MS drops out. Each
 * change of the list is reported on the main thread.
 */
public class NetworkListener {
	private static final String TAG = "CarSvc_NetworkListener";

	public static final int DISCOVERY_PORT = 20000;
	private static final long PROBE_INTERVAL_MS = 2000;
	private static final long EXPIRE_MS = 7000;

	/**
	 * One camera found on the network.
	 */
	public static class ServerInfo {
		/** The camera's serial number, as the cloud knows the device. */
		public String serialNo;
		public String name;
		public String host;
		/** The command port on host. */
		public int port;
		/** How many users are bound to the camera. */
		public int userCount;
		public String version;
		/**
		 * The time of the last answer; sameAs ignores it, so a repeat answer with the same details
		 * only refreshes it.
		 */
		long lastSeen;

		boolean sameAs(ServerInfo o) {
			// String.valueOf turns a null name or version into "null", so two missing values
			// compare equal.
			return serialNo.equals(o.serialNo) && host.equals(o.host) && port == o.port
					&& userCount == o.userCount && String.valueOf(name).equals(String.valueOf(o.name))
					&& String.valueOf(version).equals(String.valueOf(o.version));
		}

		@Override
		public String toString() {
			return serialNo + "@" + host + ":" + port + " (" + name + ", users " + userCount + ")";
		}
	}

	public interface NetworkCallback {
		/**
		 * @param list  the cameras found now, first found first
		 * @param found true when a camera appeared or changed, false when cameras only dropped out
		 */
		void onServerListChanged(ArrayList<ServerInfo> list, boolean found);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A LinkedHashMap keeps a key's first position when put replaces its entry, which keeps the
	 * list in first-found-first order.
	 */
	private final Map<String, ServerInfo> servers = new LinkedHashMap<String, ServerInfo>();
	/**
	 * Read by the listening thread and the main thread; start, stop and the socket hand-off change
	 * it while holding this object's lock.
	 */
	private volatile boolean running;
	private DatagramSocket socket;
	private Thread thread;

	public synchronized void start(Context context, final NetworkCallback callback) {
		// A second start while running does nothing, so only one thread listens.
		if (running) return;
		running = true;
		final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		thread = new Thread("NetworkListener") {
			@Override
			public void run() {
				listen(wifi, callback);
			}
		};
		thread.start();
	}

	public synchronized void stop() {
		// Closing the socket makes a blocked receive throw, which ends listen without waiting for
		// the 500 ms timeout.
		running = false;
		if (socket != null) {
			socket.close();
		}
	}

	private void listen(WifiManager wifi, NetworkCallback callback) {
		byte[] probe = "{\"f\":\"discover\"}".getBytes(StandardCharsets.UTF_8);
		byte[] buf = new byte[2048];
		long nextProbe = 0;
		try {
			DatagramSocket s = new DatagramSocket();
			// The socket is stored under the lock so stop can close it; if stop already ran, it is
			// closed here, the next call on it throws, and the thread ends quietly.
			synchronized (this) {
				socket = s;
				if (!running) s.close();
			}
			s.setBroadcast(true);
			// The timeout bounds each wait, so the loop rechecks running, probes on time and
			// expires entries at least every half second.
			s.setSoTimeout(500);
			while (running) {
				long now = System.currentTimeMillis();
				if (now >= nextProbe) {
					// Targets are read again on every probe, so a change of Wi-Fi network is
					// picked up; without Wi-Fi nothing is sent and the loop just waits.
					for (InetAddress target : probeTargets(wifi)) {
						try {
							s.send(new DatagramPacket(probe, probe.length, target, DISCOVERY_PORT));
						} catch (Exception e) {
							Log.d(TAG, "probe " + target + " failed: " + e);
						}
					}
					nextProbe = now + PROBE_INTERVAL_MS;
				}
				boolean found = false;
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					// At most one answer is taken per pass; others wait in the socket for the next
					// passes.
					s.receive(p);
					found = onAnswer(p);
				} catch (SocketTimeoutException e) {
					// nothing this round
				}
				boolean lost = expire(System.currentTimeMillis());
				if (found || lost) {
					report(callback, found);
				}
			}
		} catch (Exception e) {
			// An exception after stop comes from the closed socket and is not logged.
			if (running) Log.w(TAG, "discovery stopped", e);
		}
	}

	/**
	 * The gateway and the broadcast address of the current Wi-Fi network; none without Wi-Fi.
	 */
	private static ArrayList<InetAddress> probeTargets(WifiManager wifi) {
		ArrayList<InetAddress> targets = new ArrayList<InetAddress>();
		DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
		if (dhcp == null) return targets;
		try {
			if (dhcp.gateway != 0) targets.add(toAddress(dhcp.gateway));
			if (dhcp.ipAddress != 0 && dhcp.netmask != 0) {
				targets.add(toAddress((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask));
			}
		} catch (Exception e) {
			Log.w(TAG, "bad address", e);
		}
		return targets;
	}

	/** DhcpInfo holds an address with its first byte in the lowest bits. */
	private static InetAddress toAddress(int ip) throws Exception {
		// Example: 0x0101A8C0 gives the bytes C0 A8 01 01, that is 192.168.1.1.
		return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
	}

	private boolean onAnswer(DatagramPacket p) {
		try {
			JSONObject json = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
			// The probe itself has no sn, so it is ignored if it comes back through the broadcast.
			if (!"discover".equals(json.optString("f")) || json.optString("sn").isEmpty()) return false;
			ServerInfo info = new ServerInfo();
			info.serialNo = json.getString("sn");
			info.name = json.optString("name", info.serialNo);
			info.host = p.getAddress().getHostAddress();
			// port is required: an answer without it throws and is dropped as not an answer.
			info.port = json.getInt("port");
			info.userCount = json.optInt("users");
			info.version = json.optString("version", null);
			info.lastSeen = System.currentTimeMillis();
			synchronized (servers) {
				ServerInfo old = servers.get(info.serialNo);
				servers.put(info.serialNo, info);
				// Reports a change only for a new serial or for changed details.
				return old == null || !old.sameAs(info);
			}
		} catch (Exception e) {
			Log.d(TAG, "not a discovery answer: " + e);
			return false;
		}
	}

	private boolean expire(long now) {
		boolean lost = false;
		synchronized (servers) {
			// Iterates over a copy of the keys so entries can be removed inside the loop.
			for (String sn : new ArrayList<String>(servers.keySet())) {
				if (now - servers.get(sn).lastSeen > EXPIRE_MS) {
					servers.remove(sn);
					lost = true;
				}
			}
		}
		return lost;
	}

	private void report(final NetworkCallback callback, final boolean found) {
		final ArrayList<ServerInfo> list;
		synchronized (servers) {
			// The callback gets its own copy, so later changes to servers never touch a list it
			// holds.
			list = new ArrayList<ServerInfo>(servers.values());
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// running is checked when the post runs on the main thread, so reports queued
				// before stop are not delivered after it.
				if (running) callback.onServerListChanged(list, found);
			}
		});
	}
}
