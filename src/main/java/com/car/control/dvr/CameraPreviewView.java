/*
 * Stacks a CameraView filling the page with a QuickTrackFragment pane pinned at its bottom, and
 * follows the cloud connection's GPS reports to show or hide that pane. The pager lifecycle drives
 * both: onResume starts the preview and tracking, onPause stops them and onDestroy releases them.
 * The view registers itself with DvrManager on construction and clears that only if it is still
 * the registered one. It listens to CloudConnection while attached.
 */
package com.car.control.dvr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.car.control.CloudConnection;
import com.car.control.IPagerView;
import com.car.control.R;
import com.car.control.TabPageView;
import com.car.control.remotetest.NmeaParser;
import com.media.tool.TrackPoint;

/**
 * The camera tab: the preview of the connected camera, running only while the tab is active, and
 * below it the quick track pane with the camera's position, shown while the camera's GPS has a fix.
 */
public class CameraPreviewView extends IPagerView implements CloudConnection.CloudListener2 {
	/**
	 * Pane changes are posted here so they happen on the main thread, whichever thread delivers a
	 * GPS report.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CameraView cameraView;
	private final QuickTrackFragment quickTrack;
	private View rootView;

	public CameraPreviewView(Context context) {
		super(context);
		cameraView = new CameraView(context);
		addView(cameraView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		quickTrack = new QuickTrackFragment(context);
		quickTrack.setVisibility(View.GONE);
		float dp = getResources().getDisplayMetrics().density;
		// 200 dp tall, for example 400 px at a density of 2, which makes the margin 96 px.
		LayoutParams trackParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (200 * dp), Gravity.BOTTOM);
		// Above the preview's full-screen button (48 dp, bottom end).
		trackParams.bottomMargin = (int) (48 * dp);
		addView(quickTrack, trackParams);
		DvrManager.setPreviewView(this);
	}

	@Override
	public void bindView(View rootView) {
		this.rootView = rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		quickTrack.restoreState(savedInstanceState);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		CloudConnection.getInstance().addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		CloudConnection.getInstance().removeListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onResume() {
		// Opening the tab clears its red dot.
		setShowNewTab(false);
		cameraView.startPreview();
		quickTrack.resumeTracking(true);
	}

	@Override
	public void onPause() {
		cameraView.stopPreview();
		quickTrack.pauseTracking();
	}

	@Override
	public void onDestroy() {
		cameraView.release();
		// Removed here as well as on detach, so no reports arrive after destroy.
		CloudConnection.getInstance().removeListener(this);
		quickTrack.releaseTracking();
		if (DvrManager.getPreviewView() == this) {
			DvrManager.setPreviewView(null);
		}
	}

	@Override
	public String getTitle() {
		return getContext().getString(R.string.tab_preview);
	}

	/**
	 * Shows (or clears) the red dot on this page's tab, telling the user to look at it.
	 */
	public void setShowNewTab(boolean show) {
		// Before bindView there is no root view, and the dot is left as it is.
		View tab = rootView == null ? null : rootView.findViewById(R.id.camera_preview);
		if (tab instanceof TabPageView) {
			((TabPageView) tab).setNofifyFlag(show);
		}
	}

	/** No link, no camera position: the pane hides as without a fix. */
	@Override
	public void onClose(int code, String reason, boolean remote) {
		// Passing enabled false means no NMEA is parsed and the point is null.
		onGpsStatus(false, 0, 0, null);
	}

	@Override
	public void onGpsStatus(boolean enabled, int status, long time, String nmea) {
		// Only an enabled report is parsed. A null point hides the pane and leaves the last track
		// loaded.
		final TrackPoint point = enabled ? NmeaParser.parsePosition(nmea) : null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				quickTrack.setVisibility(point == null ? View.GONE : View.VISIBLE);
				if (point != null) {
					quickTrack.loadTrack(point);
				}
			}
		});
	}
}
