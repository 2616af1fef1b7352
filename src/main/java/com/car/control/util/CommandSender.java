/*
 * Passes JSON commands to CloudConnection's shared instance and runs HTTP GETs on a cached pool of
 * daemon threads. Each GET reads the whole body as UTF-8 and gives it, or null on any failure, to
 * the callback on the worker thread.
 */
package com.car.control.util;

import android.util.Log;

import com.car.control.CloudConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests for the app: commands to the connected car camera, and plain HTTP GETs.
 */
public class CommandSender {
	private static final String TAG = "CarSvc_CommandSender";

	public interface HttpCallback {
		/**
		 * @param result the body of a 200 answer, or null when the request failed
		 */
		void onHttpResponse(String result);
	}

	private static CommandSender instance;

	/**
	 * A cached pool starts a thread for each concurrent request and reuses idle ones, so GETs run
	 * in parallel without queueing, and daemon threads don't keep the process alive.
	 */
	private final ExecutorService worker = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "CommandSender");
			t.setDaemon(true);
			return t;
		}
	});

	public static synchronized CommandSender getInstance() {
		if (instance == null) {
			instance = new CommandSender();
		}
		return instance;
	}

	/**
	 * Sends a JSON command to the connected camera. Its answers arrive through the
	 * CloudConnection.CloudListener2 callbacks.
	 *
	 * @return false when no camera is connected
	 */
	public boolean send(String json) {
		return CloudConnection.getInstance().send(json);
	}

	/**
	 * Runs a GET of url on a worker thread and calls back on that thread.
	 */
	public void httpGet(final String url, final HttpCallback callback) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// callback must not be null. The result is not posted to the main thread, so any
				// UI work has to be moved there by the caller.
				callback.onHttpResponse(get(url));
			}
		});
	}

	private static String get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200, including 204 or 206, gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "GET " + url + ": " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads to the end of the stream, and the whole body is held in memory before it is
			// decoded.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.w(TAG, "GET " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
