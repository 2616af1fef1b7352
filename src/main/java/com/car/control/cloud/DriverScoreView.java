/*
 * Cloud-tab page that only inflates a fixed layout into itself, with no data or behaviour of its
 * own.
 */
package com.car.control.cloud;

import android.content.Context;
import android.view.LayoutInflater;

import com.car.control.R;

/**
 * The driving-score page of the cloud tab. No score source exists for the devices yet, so the page
 * says so.
 */
public class DriverScoreView extends BaseCloudView {

	public DriverScoreView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.driver_score_view, this);
	}
}
