package com.car.control.dvr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.car.control.IPagerView;
import com.car.control.R;
import com.car.control.TabPageView;

/**
 * The camera tab: the preview of the connected camera, running only while the tab is active.
 */
public class CameraPreviewView extends IPagerView {
	private final CameraView cameraView;
	private View rootView;

	public CameraPreviewView(Context context) {
		super(context);
		cameraView = new CameraView(context);
		addView(cameraView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		DvrManager.setPreviewView(this);
	}

	@Override
	public void bindView(View rootView) {
		this.rootView = rootView;
	}

	@Override
	public void onResume() {
		setShowNewTab(false);
		cameraView.startPreview();
	}

	@Override
	public void onPause() {
		cameraView.stopPreview();
	}

	@Override
	public void onDestroy() {
		cameraView.release();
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
		View tab = rootView == null ? null : rootView.findViewById(R.id.camera_preview);
		if (tab instanceof TabPageView) {
			((TabPageView) tab).setNofifyFlag(show);
		}
	}
}
