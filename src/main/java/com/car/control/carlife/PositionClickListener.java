/*
 * An abstract click listener that, on each click, reads Integer tags from the view given at
 * construction, using the given tag keys. It passes their values, in the same order, to
 * onPositionClick. This lets recycled views carry their current positions as tags.
 */
package com.car.control.carlife;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;

public abstract class PositionClickListener implements View.OnClickListener {

	private View view;
	private int[] positions;

	public PositionClickListener(View view, int... positions) {
		this.view = view;
		this.positions = positions;
	}

	// Reads the positions stored as tags on the view under the given keys
	@TargetApi(Build.VERSION_CODES.DONUT)
	@Override
	public void onClick(View v) {
		// Every key needs an Integer tag set before the click. A missing tag unboxes null and
		// throws, and at least one key is required because the first value is logged.
		int[] realPositions = new int[positions.length];
		for(int i = 0; i < realPositions.length; i++)
			realPositions[i] = (Integer) view.getTag(positions[i]);
		Log.d("OnConvertViewClick", "positions:" + realPositions[0]);
		onPositionClick(v, realPositions);
	}

	public abstract void onPositionClick(View v, int... positions);
}
