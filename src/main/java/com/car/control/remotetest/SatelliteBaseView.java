/*
 * Base View that holds the SatelliteInfoManager its subclasses draw from. setSatelliteInfoManager
 * stores it and calls postInvalidate, which requests a redraw and may be called off the UI thread.
 * getSatelliteInfoManager returns null until one is set.
 */
package com.car.control.remotetest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SatelliteBaseView extends View {
	private SatelliteInfoManager satelliteInfoManager = null;

	public SatelliteBaseView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SatelliteBaseView(Context context) {
		this(context, null, 0);
	}

	public SatelliteBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSatelliteInfoManager(SatelliteInfoManager sim) {
		satelliteInfoManager = sim;
		this.postInvalidate();

	}

	protected SatelliteInfoManager getSatelliteInfoManager() {
		return satelliteInfoManager;
	}
}
