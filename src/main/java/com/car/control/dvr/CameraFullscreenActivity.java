/*
 * Shows the dashcam camera preview full screen with an ADAS drawing overlay stacked on it.
 * onCreate hides the system bars and action bar, adds an SVDraw view into the preview container
 * and hands it to the shared AdasManager. A long press on the overlay switches that manager into
 * calibration mode. onResume restarts the preview each time the screen returns. onDestroy detaches
 * the overlay and shuts down both the manager and the camera view.
 */
package com.car.control.dvr;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.adas.AdasManager;
import com.car.control.adas.SVDraw;

public class CameraFullscreenActivity extends BaseActivity {

	private CameraView cameraView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_camera_fullscreen);
		
		// The flags are ORed onto the current visibility so existing bits are kept, and each is
		// added only on API levels that have it: 14 for hiding navigation, 16 for fullscreen, 18
		// for immersive sticky.
		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        if (Build.VERSION.SDK_INT >= 14) {
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= 18) {
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.hide();
		}
		
		cameraView = (CameraView) findViewById(R.id.camera_view);
		cameraView.setKeepScreenOn(true);
		ViewGroup preview = (ViewGroup) this.findViewById(R.id.preview_container);	
		drawView = new SVDraw(this, null);
		// Index 1 puts the overlay right after the first child in drawing order, and reusing the
		// preview surface's layout params gives it the surface's size and placement so lines match
		// the video.
		preview.addView(drawView, 1, cameraView.findViewById(R.id.preview_surface).getLayoutParams());
		AdasManager.getInstance(this).setDrawView(drawView);
		// A long press starts the ADAS calibration: the crosshair's lines can be dragged until OK.
		drawView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Clearing this static flag stops the normal overlay drawing while calibration
				// runs.
				SVDraw.drawEnabled = false;
				AdasManager.getInstance(CameraFullscreenActivity.this).setCalibrationMode(true);
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The overlay is detached before the manager is deactivated and released, so the manager
		// drops its reference to a view that is being destroyed.
		AdasManager.getInstance(this).setDrawView((View) null);
		AdasManager.getInstance(this).setActive(false);
		AdasManager.getInstance(this).release();
		cameraView.release();
	}
	
	SVDraw drawView;

	@Override
	protected void onResume() {
		super.onResume();
		cameraView.setFullscreenMode();
		cameraView.refresh();
		cameraView.startPreview();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
}
