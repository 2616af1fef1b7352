/*
 * Drives the scan loop between the main thread and a decode thread. The constructor configures the
 * ZXing reader, starts the decode thread, starts the preview and requests the first frame, which
 * arrives on decodeHandler. decode tries that frame and posts success or failure back to this
 * main-thread handler. A failure requests the next frame, so only one frame is in flight at a
 * time; a success ends the loop and reports the result to the activity. CameraManager must already
 * be initialized, with the camera open, before construction.
 */
package com.car.control.qrcode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.car.control.cloud.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan of MipcaActivityCapture: starts the preview, decodes preview frames one at a time
 * on a decode thread and asks for the next frame until one holds a code, which goes to
 * activity.handleDecode on the main thread.
 */
public final class CaptureActivityHandler extends Handler {
	private static final int MSG_DECODE = 1;
	private static final int MSG_DECODE_SUCCEEDED = 2;
	private static final int MSG_DECODE_FAILED = 3;

	private final MipcaActivityCapture activity;
	/**
	 * Used only on the decode thread, for one frame at a time.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private final HandlerThread decodeThread = new HandlerThread("qrcode decode");
	private final Handler decodeHandler;
	/**
	 * Read and set on the main thread; once it is false, results and retries are ignored.
	 */
	private boolean running;

	/**
	 * @param decodeFormats the formats to look for; null or empty means QR codes
	 * @param characterSet the text encoding of the codes, or null to let the reader guess
	 */
	public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		super(Looper.getMainLooper());
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread.start();
		// Frames requested with this handler are decoded on the decode thread, off the main
		// thread.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_DECODE) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
		running = true;
		CameraManager.getInstance().startPreview();
		CameraManager.getInstance().requestPreviewFrame(decodeHandler, MSG_DECODE);
		activity.drawViewfinder();
	}

	/**
	 * Runs on the decode thread.
	 */
	private void decode(byte[] data, int width, int height) {
		Result result = null;
		try {
			// The whole frame is read without rotation, and only the luminance plane at the start
			// of the NV21 data is used.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
					width, height, false);
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// no code in this frame
		} catch (IllegalArgumentException e) {
			// a frame smaller than its stated size
		} finally {
			// decodeWithState keeps the hints between calls, and reset clears the reader's state
			// before the next frame.
			reader.reset();
		}
		if (result != null) {
			obtainMessage(MSG_DECODE_SUCCEEDED, result).sendToTarget();
		} else {
			sendEmptyMessage(MSG_DECODE_FAILED);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (!running) {
			return;
		}
		if (msg.what == MSG_DECODE_SUCCEEDED) {
			// Cleared before reporting, so a later message cannot deliver a second result.
			running = false;
			activity.handleDecode((Result) msg.obj, null);
		} else if (msg.what == MSG_DECODE_FAILED) {
			// Asks for exactly one more frame, keeping a single request outstanding.
			CameraManager.getInstance().requestPreviewFrame(decodeHandler, MSG_DECODE);
		}
	}

	/**
	 * Stops the preview and the decode thread; no result is delivered afterwards.
	 */
	public void quitSynchronously() {
		running = false;
		CameraManager.getInstance().stopPreview();
		decodeThread.quit();
		try {
			// Waits at most 500 ms for a decode in progress to finish.
			decodeThread.join(500);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, since the wait was cut short.
			Thread.currentThread().interrupt();
		}
		// Results already posted are discarded, and running being false makes any result posted
		// later be ignored.
		removeMessages(MSG_DECODE_SUCCEEDED);
		removeMessages(MSG_DECODE_FAILED);
	}
}
