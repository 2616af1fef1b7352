/*
 * Wraps one android.hardware.Camera for the scanner and tracks whether it is open and whether its
 * preview runs, so repeated calls do nothing. init creates the instance and openDriver opens the
 * camera on a surface. CaptureActivityHandler then starts the preview and requests one frame at a
 * time. closeDriver releases the camera and resets the preview state.
 */
package com.car.control.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the back camera for the QR scanner: opens it on the preview surface, runs the preview and
 * hands single preview frames (NV21, luminance first) to the decoder.
 */
public final class CameraManager {
	private static CameraManager cameraManager;

	private Camera camera;
	private boolean previewing;

	private CameraManager() {
	}

	/**
	 * Creates the single instance once; later calls keep it. The camera needs no context.
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager getInstance() {
		// Null until init has run.
		return cameraManager;
	}

	/**
	 * Opens the camera (if not open yet) and shows its preview on the holder's surface.
	 *
	 * @throws IOException when there is no camera or the surface cannot take the preview
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			// Camera.open returns null on a device without a back-facing camera.
			if (camera == null) {
				throw new IOException("no back camera");
			}
			// Set only when the camera is first opened; a later call with another holder keeps the
			// first surface.
			camera.setPreviewDisplay(holder);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	void stopPreview() {
		if (camera != null && previewing) {
			// Any pending one-shot frame request is cleared before the preview stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to handler as message what, with the frame width and height as
	 * arg1 and arg2 and the frame bytes as obj.
	 */
	void requestPreviewFrame(final Handler handler, final int what) {
		// Without a running preview the request is dropped, and no message is ever sent.
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					// The size is read back from the camera so that the decoder knows the frame's
					// width and height.
					Camera.Size size = camera.getParameters().getPreviewSize();
					handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}
}
