/*
 * Keeps at most one WebSocket client to the camera and passes its events on to the registered
 * CloudListener2 objects. connect replaces the client and send writes text on it. The inner Client
 * checks that it is still the current client before turning a library callback into listener
 * calls, so events from a replaced link are dropped. Text frames go through dispatch, which parses
 * the JSON and picks one callback per listener by "f"; binary frames are copied into a byte array
 * first. The client field is shared by callers and the library's thread, and it is read and
 * written only under the instance lock.
 */
package com.car.control;

import android.util.Log;

import com.car.control.adas.AdasResults;
import com.car.control.browser.BrowserEntry;
import com.car.control.dvr.UserInfo;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The command link to the connected car camera: a WebSocket to ws://host:port/ of the camera found
 * on the LAN, or to the cloud's relay for a remote camera (see com.car.connection).
 * <p>
 * The phone sends JSON commands as text: {"f":"get","what":[items]} asks for the items,
 * {"f":"set","generic":{key:value}} changes settings, {"action":name,...} runs an action (for
 * example self_test, set, live, adas_report). The camera sends text JSON objects whose "f" names
 * what they report (cpuinfo, mobile, bondlist, gps, record, gsensor, version, ...); each becomes
 * one CloudListener2 callback. An unknown "f" with a string, boolean or array "value" becomes
 * onGenericString/Boolean/Array. Binary messages are JPEG frames of the live preview. Callbacks
 * run on the link's own thread (a disconnect's onClose on the caller's).
 */
public class CloudConnection {
	private static final String TAG = "CarSvc_CloudConnection";
	/**
	 * Passed to WebSocketClient's constructor as its connect timeout.
	 */
	private static final int CONNECT_TIMEOUT_MS = 5000;

	/**
	 * Created lazily by getInstance and never reset, so every caller shares one link and one
	 * listener list.
	 */
	private static CloudConnection instance;

	/**
	 * Copy-on-write lets a listener add or remove listeners from inside a callback. Each loop
	 * below iterates over the snapshot taken when it started, so a listener removed during a
	 * dispatch still gets that message.
	 */
	private final List<CloudListener2> listeners = new CopyOnWriteArrayList<CloudListener2>();
	/**
	 * The live client, or null when there is none. connect replaces it, and both disconnect and
	 * the current client's own onClose clear it.
	 */
	private Client client;

	public static synchronized CloudConnection getInstance() {
		if (instance == null) {
			instance = new CloudConnection();
		}
		return instance;
	}

	public void addListener(CloudListener2 listener) {
		// Adding the same listener twice is ignored, so a listener never gets two callbacks for
		// one event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(CloudListener2 listener) {
		listeners.remove(listener);
	}

	/**
	 * False while the handshake is still running after connect. It is also false once the socket
	 * has closed, even before onClose has cleared client.
	 */
	public synchronized boolean isConnected() {
		return client != null && client.isOpen();
	}

	/**
	 * Drops the current link and opens one to url (ws://...).
	 */
	public synchronized void connect(String url) {
		// Closing first means listeners see onClose for the old link before any onOpen of the new
		// one.
		disconnect();
		try {
			client = new Client(new URI(url));
			// WebSocketClient.connect() starts the link's own thread and returns without waiting.
			// Success or failure arrives later through onOpen, onError or onClose.
			client.connect();
		} catch (Exception e) {
			Log.w(TAG, "connect " + url + " failed", e);
			client = null;
		}
	}

	/**
	 * Drops the current link and tells the listeners as its close would; the dropped link's own
	 * close is then not told again.
	 */
	public synchronized void disconnect() {
		if (client != null) {
			// close() starts the closing handshake. Nulling client right after it makes the
			// Client's later onClose fail its client != this check, so the loop below is the only
			// notice listeners get.
			client.close();
			client = null;
			for (CloudListener2 l : listeners) {
				// Reported as a local, normal close (remote false), on the calling thread.
				l.onClose(CloseFrame.NORMAL, "disconnect", false);
			}
		}
	}

	/**
	 * @return false when no link is open
	 */
	public synchronized boolean send(String text) {
		// The check uses isOpen, so text sent during the handshake is dropped as well, not queued.
		if (!isConnected()) {
			Log.d(TAG, "not connected, dropped: " + text);
			return false;
		}
		try {
			// Any exception from the library's send, for example when the socket closed after the
			// check, is logged and returned as false.
			client.send(text);
			return true;
		} catch (Exception e) {
			Log.w(TAG, "send failed", e);
			return false;
		}
	}

	/**
	 * Lets Client callbacks, which run on the link's thread, read client under the same lock that
	 * connect and disconnect use.
	 */
	private synchronized boolean isCurrent(Client c) {
		return c == client;
	}

	/**
	 * Text that is not a JSON object is logged and dropped. A message without "f" reads as the
	 * empty string and falls to default.
	 */
	private void dispatch(String text) {
		JSONObject m;
		try {
			m = new JSONObject(text);
		} catch (Exception e) {
			Log.w(TAG, "not JSON: " + text);
			return;
		}
		String f = m.optString("f");
		// The switch sits inside the loop, so each listener gets exactly one callback per message.
		// The opt getters never throw: absent fields become 0, false, NaN or the empty string.
		for (CloudListener2 l : listeners) {
			switch (f) {
				case "cpuinfo":
					l.onCpuInfo(m.optDouble("carstart"), m.optDouble("temp"), m.optInt("core"),
							m.optInt("freq"), m.optBoolean("full"), m.optBoolean("acc"));
					break;
				case "mobile":
					l.onMobileStatus(m.optString("imei"), m.optString("status"), m.optBoolean("quality"),
							m.optInt("level"), m.optBoolean("register"), m.optBoolean("requesting"),
							m.optInt("subfreq"), m.optLong("seq"), m.optBoolean("simready"), m.optString("name"));
					break;
				case "bondlist":
					l.onUserList(m.optString("account"), m.optInt("cloudid"), users(m.optJSONArray("list")));
					break;
				case "gps":
					l.onGpsStatus(m.optBoolean("enabled"), m.optInt("status"), m.optLong("time"), m.optString("nmea"));
					break;
				case "record":
					l.onRecordStatus(m.optBoolean("recording"), m.optInt("channel"), m.optInt("sec"));
					break;
				case "gsensor":
					l.onGSensor((float) m.optDouble("x"), (float) m.optDouble("y"), (float) m.optDouble("z"), m.optBoolean("on"));
					break;
				case "version":
					l.onSoftwareVersion(m.optInt("status"), m.optString("value"));
					break;
				case "liveport":
					l.onLivePort(m.optInt("value"));
					break;
				case "playbackport":
					l.onPlaybackPort(m.optInt("value"));
					break;
				case "intercomport":
					l.onIntercomPort(m.optInt("value"));
					break;
				case "uploadport":
					l.onUploadPort(m.optInt("value"));
					break;
				case "downloadport":
					l.onDownloadPort(m.optInt("value"));
					break;
				case "userport":
					l.onUserPort(m.optInt("port"), m.optInt("id"), m.optInt("age"));
					break;
				case "volume":
					l.onVolume(m.optInt("value"));
					break;
				case "brightness":
					l.onBrightness(m.optInt("value"));
					break;
				case "preview_channel":
					l.onPreviewChannel(m.optInt("value"));
					break;
				case "showadas":
					l.onShowAdas(m.optBoolean("value"));
					break;
				case "showspeed":
					l.onShowSpeed(m.optBoolean("value"));
					break;
				case "showtrack":
					l.onShowTrack(m.optBoolean("value"));
					break;
				case "videolock":
					l.onVideoLock(m.optBoolean("value"));
					break;
				case "autosleep":
					l.onAutoSleep(m.optBoolean("value"));
					break;
				case "mute":
					l.onMute(m.optBoolean("value"));
					break;
				case "parking":
					l.onParking(m.optBoolean("value"));
					break;
				case "hotspot":
					l.onHotspot(m.optBoolean("value"));
					break;
				case "capture":
					l.onCaptureFile(m.optString("value"));
					break;
				case "shareurl":
					l.onShareUrl(m.optString("value"));
					break;
				case "message":
					l.onMessage(m.optString("value"));
					break;
				case "upgrade":
					l.onUpgradeStatus(m.optInt("value"));
					break;
				case "sync":
					l.onSyncStatus(m.optInt("value"));
					break;
				case "cell":
					l.onCellLocation(m.optLong("cellid"), m.optLong("lac"), m.optLong("mcc"));
					break;
				case "storage":
					l.onStorageState(m.optInt("insert"), m.optInt("storage"), m.optInt("size"));
					break;
				case "filelist":
					// The list text is parsed again for each listener, so each one gets its own
					// new BrowserEntry objects.
					l.onFileList(m.optString("id"), m.optString("list"), entries(m.optString("id"), m.optString("list")));
					break;
				case "adas":
					l.onAdasResults(AdasResults.fromJson(m));
					break;
				default:
					// Only a string, boolean or array value gets a generic callback; a number,
					// object, JSON null or missing value reaches no listener. For example,
					// {"f":"wifi","value":true} calls onGenericBoolean("wifi", true).
					Object value = m.opt("value");
					if (value instanceof String) {
						l.onGenericString(f, (String) value);
					} else if (value instanceof Boolean) {
						l.onGenericBoolean(f, (Boolean) value);
					} else if (value instanceof JSONArray) {
						l.onGenericArray(f, (JSONArray) value);
					}
			}
		}
	}

	/** list: [{"uid","name"}] */
	private static ArrayList<UserInfo> users(JSONArray list) {
		ArrayList<UserInfo> users = new ArrayList<UserInfo>();
		// A null list gives an empty result. Items that are not objects are skipped, and a missing
		// uid or name becomes an empty string.
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject u = list.optJSONObject(i);
			if (u != null) {
				users.add(new UserInfo(u.optString("uid"), u.optString("name")));
			}
		}
		return users;
	}

	/** list: a JSON array text [{"name","size","dir"}] of the folder id. */
	private static List<BrowserEntry> entries(String folder, String list) {
		List<BrowserEntry> entries = new ArrayList<BrowserEntry>();
		try {
			// Text that is not a JSON array gives an empty list. An item that is not an object, or
			// that lacks a name string, throws and ends the loop, but the entries built before it
			// are still returned. For example, [{"name":"a.mp4"},{"size":1}] yields only a.mp4.
			JSONArray array = new JSONArray(list);
			for (int i = 0; i < array.length(); i++) {
				JSONObject e = array.getJSONObject(i);
				BrowserEntry entry = new BrowserEntry(e.getString("name"), false);
				entry.isDirectory = e.optBoolean("dir");
				entry.size = e.optLong("size");
				// folder is the message's id, kept as it arrived.
				entry.folder = folder;
				entries.add(entry);
			}
		} catch (Exception e) {
			Log.w(TAG, "bad file list: " + list);
		}
		return entries;
	}

	private class Client extends WebSocketClient {
		Client(URI uri) {
			// Uses RFC 6455 framing and adds no extra handshake headers.
			super(uri, new Draft_6455(), new HashMap<String, String>(), CONNECT_TIMEOUT_MS);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			// A client replaced by connect or dropped by disconnect may still finish its
			// handshake; its open is not passed on.
			if (!isCurrent(this)) return;
			for (CloudListener2 l : listeners) {
				l.onOpen(handshake);
			}
		}

		@Override
		public void onMessage(String message) {
			if (isCurrent(this)) dispatch(message);
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			if (!isCurrent(this)) return;
			// Copies the remaining bytes into a new array. All listeners get that same array, so a
			// listener that changes it changes what later listeners see.
			byte[] frame = new byte[bytes.remaining()];
			bytes.get(frame);
			for (CloudListener2 l : listeners) {
				l.onLiveFrame(frame);
			}
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			// The check and the clear happen under the outer lock, so a racing connect or
			// disconnect cannot be undone. The listeners are then called outside the lock.
			synchronized (CloudConnection.this) {
				if (client != this) return;
				client = null;
			}
			for (CloudListener2 l : listeners) {
				l.onClose(code, reason, remote);
			}
		}

		@Override
		public void onError(Exception ex) {
			// Errors from a replaced client are dropped, like its other events.
			if (!isCurrent(this)) return;
			for (CloudListener2 l : listeners) {
				l.onError(ex);
			}
		}
	}

	/**
	 * What the camera reports over the link. Every method has an empty default, so a listener
	 * overrides only what it uses.
	 */
	public interface CloudListener2 {
		default void onOpen(ServerHandshake handshake) {}

		default void onClose(int code, String reason, boolean remote) {}

		default void onError(Exception ex) {}

		/** status: the SIM card's ICCID; level: signal in dBm; name: the mobile operator. */
		default void onMobileStatus(String imei, String status, boolean isQuality, int level, boolean register,
				boolean requesting, int subFrequency, long connectSeq, boolean simReady, String name) {}

		/** time: of the last fix (0 for none); nmea: the receiver's latest NMEA sentences. */
		default void onGpsStatus(boolean enabled, int status, long time, String nmea) {}

		/** The cloud account of the camera and the users bound to it. */
		default void onUserList(String accountName, int cloudID, ArrayList<UserInfo> users) {}

		/** channel: 0 front, 1 rear, 2 both; sec: length of the running recording. */
		default void onRecordStatus(boolean isRecording, int channel, int sec) {}

		default void onLivePort(int port) {}

		default void onVolume(int vol) {}

		default void onShowAdas(boolean show) {}

		default void onCaptureFile(String fileName) {}

		default void onShareUrl(String url) {}

		default void onShowSpeed(boolean show) {}

		default void onShowTrack(boolean show) {}

		default void onPlaybackPort(int port) {}

		/** on: whether the G-sensor self test passed. */
		default void onGSensor(float accelX, float accelY, float accelZ, boolean on) {}

		/** carStart: car battery voltage; cpuTemp in degrees; isFull: storage full; acc: ignition on. */
		default void onCpuInfo(double carStart, double cpuTemp, int core, int freq, boolean isFull, boolean acc) {}

		default void onSoftwareVersion(int status, String value) {}

		default void onIntercomPort(int port) {}

		default void onUploadPort(int port) {}

		default void onVideoLock(boolean onOff) {}

		default void onUpgradeStatus(int status) {}

		default void onAutoSleep(boolean onOff) {}

		default void onSyncStatus(int status) {}

		default void onDownloadPort(int port) {}

		default void onMute(boolean onOff) {}

		default void onParking(boolean isParking) {}

		default void onHotspot(boolean onOff) {}

		default void onUserPort(int port, int id, int age) {}

		default void onMessage(String message) {}

		default void onCellLocation(long cell_id, long lac, long mcc) {}

		default void onStorageState(int isInsert, int storage, int size) {}

		default void onFileList(String id, String list, List<BrowserEntry> entryList) {}

		default void onGenericString(String f, String value) {}

		default void onGenericBoolean(String f, boolean value) {}

		default void onGenericArray(String f, JSONArray array) {}

		default void onBrightness(int level) {}

		default void onPreviewChannel(int channel) {}

		/** One JPEG frame of the live preview. */
		default void onLiveFrame(byte[] jpeg) {}

		/** The camera's ADAS results, sent while reporting is on (action adas_report). */
		default void onAdasResults(AdasResults results) {}
	}
}
