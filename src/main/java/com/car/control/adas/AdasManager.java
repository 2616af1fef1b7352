/*
 * Keeps one manager that, while active, is registered with CloudConnection and forwards each
 * onAdasResults to the current draw view's Handler. setActive registers or unregisters the
 * listener and sends adas_report with on 1 or 0 through CommandSender. onOpen repeats the report,
 * so a new link starts reporting again. drawView and calibrationMode are volatile because
 * onAdasResults reads them on the link's thread.
 */
package com.car.control.adas;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.car.control.CloudConnection;
import com.car.control.util.CommandSender;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Shows the camera's ADAS results on a draw view (SVDraw). While active, the camera reports its
 * results ({"action":"adas_report","on":1}); each report is handed to the draw view's handler as
 * message 1 (draw the results) or, in calibration mode, 2 (draw the calibration crosshair). The
 * calibration point is saved on the camera.
 */
public class AdasManager implements CloudConnection.CloudListener2 {
	private static final String TAG = "DVR.ADAS.AdasManager";
	private static final int MSG_DRAW_RESULTS = 1;
	private static final int MSG_CHECKPOINT = 2;

	private static AdasManager instance;

	private volatile View drawView;
	private volatile boolean calibrationMode;
	/**
	 * Decides both whether the manager is registered and which on value is sent.
	 */
	private boolean active;

	public static synchronized AdasManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdasManager();
		}
		return instance;
	}

	/**
	 * A view starts the reports; null stops drawing.
	 */
	public void setDrawView(View view) {
		drawView = view;
		// A null view does not deactivate the manager. It stays registered, and results are
		// dropped in onAdasResults until a view is set or setActive(false) is called.
		if (view != null) {
			setActive(true);
		}
	}

	public void setActive(boolean active) {
		// Repeating the current state sends nothing, so the camera gets one report per change.
		if (this.active == active) return;
		this.active = active;
		if (active) {
			CloudConnection.getInstance().addListener(this);
		} else {
			CloudConnection.getInstance().removeListener(this);
		}
		sendReport();
	}

	public void setCalibrationMode(boolean calibrationMode) {
		this.calibrationMode = calibrationMode;
		View view = drawView;
		// Only an SVDraw is told. The flag still switches the message kind for any view.
		if (view instanceof SVDraw) {
			((SVDraw) view).setAdasCalibration(calibrationMode);
		}
	}

	/**
	 * Saves the calibration point (detection coordinates) on the camera.
	 */
	public void saveConfig(float x, float y) {
		try {
			JSONObject generic = new JSONObject();
			generic.put("adas_x", x);
			generic.put("adas_y", y);
			JSONObject cmd = new JSONObject();
			cmd.put("f", "set");
			cmd.put("generic", generic);
			CommandSender.getInstance().send(cmd.toString());
		} catch (Exception e) {
			Log.w(TAG, "saveConfig", e);
		}
	}

	public void release() {
		setActive(false);
		drawView = null;
		// Clears the singleton only if it is still this instance, so the next getInstance builds a
		// new manager.
		synchronized (AdasManager.class) {
			if (instance == this) instance = null;
		}
	}

	private void sendReport() {
		try {
			JSONObject cmd = new JSONObject();
			cmd.put("action", "adas_report");
			cmd.put("on", active ? 1 : 0);
			CommandSender.getInstance().send(cmd.toString());
		} catch (Exception e) {
			Log.w(TAG, "adas_report", e);
		}
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		sendReport();
	}

	@Override
	public void onAdasResults(AdasResults results) {
		View view = drawView;
		// getHandler() is null while the view is not attached to a window, and results arriving
		// then are dropped.
		Handler handler = view == null ? null : view.getHandler();
		if (handler != null) {
			handler.obtainMessage(calibrationMode ? MSG_CHECKPOINT : MSG_DRAW_RESULTS, results).sendToTarget();
		}
	}
}
