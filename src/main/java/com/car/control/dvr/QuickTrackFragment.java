/*
 * Wraps a MapTrackView in a RelativeLayout: it inflates the layout, then adds the map view,
 * forwarding lifecycle calls and switching location display with visibility. restoreState calls
 * the map's onCreate at once. pauseTracking, resumeTracking and releaseTracking post their calls
 * to a Handler with a 500 ms delay, so they run later on the thread whose looper the Handler was
 * built on. setVisibility enables location only while the view is shown.
 */
package com.car.control.dvr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.model.LatLng;
import com.car.control.R;
import com.car.control.cloud.MapTrackView;
import com.media.tool.TrackPoint;

public class QuickTrackFragment extends RelativeLayout implements  BaiduMap.OnMapClickListener {
	private MapTrackView mapTrackView;
	/**
	 * Built with no looper argument, so it binds to the thread that constructs this view.
	 */
	private Handler handler = new Handler();
	public QuickTrackFragment(Context context) {
		super(context);
		initView();
	}

	public QuickTrackFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public QuickTrackFragment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Always returns 0 after showing the single point.
	 */
	public int loadTrack(TrackPoint point){
		mapTrackView.showSinglePoint(point);
		return 0;
	}
	
	public void restoreState(Bundle state) {
		mapTrackView.onCreate(state);
	}
		
	public void pauseTracking() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mapTrackView.onPause();
				// Location is turned off here only when visible, because setVisibility already
				// turns it off when hidden.
				if(getVisibility() == View.VISIBLE)
					mapTrackView.setLocationEnabled(false);
			}
		}, 500);
	}
	
	public void resumeTracking(final boolean reshow) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mapTrackView.onResume();
				// Location is turned back on only if the view is visible when the delayed task
				// runs and reshow is true.
				if(getVisibility() == View.VISIBLE && reshow)
					mapTrackView.setLocationEnabled(true);
			}
		}, 500);
	}
	
	public void releaseTracking() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mapTrackView.onDestroy();
			}
		}, 500);
	}

	@Override
	public void setVisibility(int visibility) {
		// An unchanged visibility returns early, so setLocationEnabled is not called again.
		if(getVisibility() == visibility)
			return;
		super.setVisibility(visibility);
		if(visibility == View.VISIBLE)
			mapTrackView.setLocationEnabled(true);
		else
			mapTrackView.setLocationEnabled(false);
	}
	
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.quick_track_fragment, this);
		
		// The map view is added as the last child, after the children of the inflated layout.
		mapTrackView = MapTrackView.create(getContext());
		addView(mapTrackView);		
	}

	/**
	 * Map and POI clicks are ignored, and onMapPoiClick always reports the POI click as not
	 * handled.
	 */
	@Override
	public void onMapClick(LatLng point) {
	}

	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		return false;
	}
	
	public MapTrackView getMapTrackView() {
		return mapTrackView;
	}
}
