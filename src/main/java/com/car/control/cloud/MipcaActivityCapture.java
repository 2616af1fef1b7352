/*
 * Scans a barcode or QR code from the camera and returns its text to the caller. onCreate sets up
 * CameraManager, the back button, the inactivity timer and an optional tip. onResume opens the
 * camera at once if the preview surface already exists, or otherwise waits for surfaceCreated; a
 * CaptureActivityHandler is created once the camera is open. handleDecode beeps and vibrates, puts
 * a non-empty result under "result" with RESULT_OK, and finishes. onPause stops the handler and
 * closes the camera, so each resume reopens both.
 */
package com.car.control.cloud;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.qrcode.CameraManager;
import com.car.control.qrcode.CaptureActivityHandler;
import com.car.control.qrcode.InactivityTimer;
import com.car.control.qrcode.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Created in initCamera after the camera opens. It is stopped and set to null in onPause, so
     * the next initCamera builds a new one.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * True from surfaceCreated to surfaceDestroyed. onResume uses it to choose between opening the
     * camera now and waiting for the callback.
     */
    private boolean hasSurface;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;

    private View scanTipView;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        Button left = (Button) findViewById(R.id.button_back);
        left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);

        scanTipView = findViewById(R.id.scan_recorder_tip);

        boolean showTip = getIntent().getBooleanExtra("show_scan_recorder_tip", false);
        if (showTip) {
            scanTipView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // When the surface survived the pause, no surfaceCreated call will arrive, so the camera
        // must be opened here.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate ringer modes turn off the beep, but vibrate stays true.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The decode handler is stopped before the camera driver is closed.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.getInstance().closeDriver();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    public void handleDecode(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();

        String resultString = rawResult.getText();
        // An empty result shows a toast and sets no result. The activity still finishes, so the
        // caller receives RESULT_CANCELED.
        if (resultString.equals("")) {
            Toast.makeText(MipcaActivityCapture.this, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", resultString);
            resultIntent.putExtras(bundle);
            this.setResult(RESULT_OK, resultIntent);
        }

        MipcaActivityCapture.this.finish();
    }

    /**
     * If opening fails, a toast is shown and no handler is created, so no decoding runs until the
     * camera is opened again.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.getInstance().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            Log.e("MipcaActivityCapture", "Failed to open camera", ioe);
            Toast.makeText(this, "Camera unavailable!", Toast.LENGTH_SHORT).show();
            return;
        } catch (RuntimeException e) {
            Log.e("MipcaActivityCapture", "Failed to open camera", e);
            Toast.makeText(this, "Camera unavailable!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the first surfaceCreated after a surfaceDestroyed opens the camera.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();

    }

    private void initBeepSound() {
        // The player is built only once and only when the beep is on. On an IOException it is set
        // to null, so playBeepAndVibrate skips the sound.
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
                file.close();
                mediaPlayer.setVolume(0.1f, 0.1f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }

    /**
     * Rewinds after each play, so the next start begins at the beginning of the sound.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };
}
