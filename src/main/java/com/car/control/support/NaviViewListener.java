/*
 * Receives the bar's left, middle and right clicks from NaviView.
 */
package com.car.control.support;

import android.view.View;

public interface NaviViewListener {
	void onLeftClick(View v);
	void onMiddleClick(View v);
	void onRightClick(View v);
}
