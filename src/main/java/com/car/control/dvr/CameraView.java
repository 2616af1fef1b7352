/*
 * Shows the camera's live stream as a run of JPEG frames, and tells the user when there is no link
 * or the preview is stopped. startPreview, stopPreview and switchPreview set previewing and
 * channel first, then send one live command through CommandSender that carries both values.
 * CloudConnection callbacks resume the preview when the link opens, refresh the status when it
 * closes, and deliver each frame. The view is registered with CloudConnection while it is attached
 * to a window, and release also unregisters it. Frames may arrive off the main thread, so they are
 * decoded there and then posted to the main-thread handler.
 */
package com.car.control.dvr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.car.control.CloudConnection;
import com.car.control.R;
import com.car.control.util.CommandSender;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * The live picture of the connected camera. While previewing it asks the camera for its live
 * stream ({"action":"live","on":1,"channel":c}, channel 0 front, 1 rear) and shows each JPEG frame
 * the camera sends over the link. The button in the corner opens the full-screen camera, or in
 * full-screen mode closes it.
 */
public class CameraView extends FrameLayout implements CloudConnection.CloudListener2, View.OnClickListener {
	private static final String TAG = "CarSvc_CameraView";

	/**
	 * Moves work from CloudConnection callbacks onto the main thread, the only place where the
	 * views may be touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ImageView surface;
	private TextView status;
	private ImageButton fullscreenButton;
	/**
	 * Volatile because onLiveFrame reads it on the thread that delivers frames, while the main
	 * thread sets it.
	 */
	private volatile boolean previewing;
	private boolean fullscreen;
	/**
	 * 0 is front and 1 is rear; it goes with every live command, and the camera may set it through
	 * onPreviewChannel.
	 */
	private int channel;

	public CameraView(Context context) {
		super(context);
		init();
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.camera_view, this);
		surface = (ImageView) findViewById(R.id.preview_surface);
		status = (TextView) findViewById(R.id.preview_status);
		fullscreenButton = (ImageButton) findViewById(R.id.preview_fullscreen);
		fullscreenButton.setOnClickListener(this);
		refresh();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		CloudConnection.getInstance().addListener(this);
		refresh();
	}

	@Override
	protected void onDetachedFromWindow() {
		CloudConnection.getInstance().removeListener(this);
		super.onDetachedFromWindow();
	}

	public void startPreview() {
		previewing = true;
		sendLive();
		refresh();
	}

	public void stopPreview() {
		// Sends the off command only when a preview was running, so repeated stops do not send it
		// again.
		if (previewing) {
			previewing = false;
			sendLive();
		}
		refresh();
	}

	/**
	 * Asks the camera to start its stream afresh.
	 */
	public void restartPreview() {
		stopPreview();
		startPreview();
	}

	/**
	 * Goes on with a preview that was not stopped, for example after the link came back.
	 */
	public void resumePreview() {
		if (previewing) {
			sendLive();
		}
		refresh();
	}

	/**
	 * Shows the other camera (front or rear).
	 */
	public void switchPreview() {
		// For example 0 becomes 1; startPreview then sends on with the new channel without sending
		// off first.
		channel = channel == 0 ? 1 : 0;
		startPreview();
	}

	public boolean isPreviewStopped() {
		return !previewing;
	}

	/**
	 * Shows whether a camera is linked and the preview runs.
	 */
	public void refresh() {
		// DvrManager.isConnected needs both a current camera and an open link, and calling it from
		// init creates the manager on first use. Without a link the last frame is cleared, while a
		// stopped preview keeps its last frame behind the status text.
		if (!DvrManager.isConnected()) {
			surface.setImageBitmap(null);
			status.setText(R.string.no_connect);
			status.setVisibility(View.VISIBLE);
		} else if (!previewing) {
			status.setText(R.string.preview_stopped);
			status.setVisibility(View.VISIBLE);
		} else {
			status.setVisibility(View.GONE);
		}
	}

	public void setFullscreenMode() {
		fullscreen = true;
		fullscreenButton.setImageResource(R.drawable.btn_smallscreen);
	}

	public void release() {
		stopPreview();
		CloudConnection.getInstance().removeListener(this);
	}

	private void sendLive() {
		try {
			JSONObject cmd = new JSONObject();
			cmd.put("action", "live");
			// Carries the state already set, so callers must change previewing or channel before
			// calling this.
			cmd.put("on", previewing ? 1 : 0);
			cmd.put("channel", channel);
			CommandSender.getInstance().send(cmd.toString());
		} catch (Exception e) {
			// A failure is only logged; previewing keeps its new value, so refresh shows the
			// intended state even if the command never went out.
			Log.w(TAG, "live", e);
		}
	}

	@Override
	public void onClick(View v) {
		// In full-screen mode the context must be an Activity, since the cast throws otherwise.
		if (fullscreen) {
			((Activity) getContext()).finish();
		} else {
			getContext().startActivity(new Intent(getContext(), CameraFullscreenActivity.class));
		}
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				resumePreview();
			}
		});
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	@Override
	public void onPreviewChannel(int channel) {
		this.channel = channel;
	}

	@Override
	public void onLiveFrame(byte[] jpeg) {
		// Frames arriving after stopPreview are dropped before any decoding work is done.
		if (!previewing) return;
		final Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// Bytes that do not decode to an image are skipped, which leaves the previous frame on
		// screen.
		if (frame == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again because stopPreview may run between posting and running, and a
				// late frame must not cover a stopped preview.
				if (previewing) surface.setImageBitmap(frame);
			}
		});
	}
}
