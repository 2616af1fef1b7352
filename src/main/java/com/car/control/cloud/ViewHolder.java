package com.car.control.cloud;

import android.view.View;
import android.widget.TextView;

/**
 * The views of a map widget (MapTrackView.bindViews); the other fields are kept for list rows.
 */
final class ViewHolder {
	View topView;// 顶点
	View bottomView;// 底点
	View middleView;// 过程点
	TextView textView;
	View sideView;

	View myLocationView;
	View carLocationView;
	View zoomInView;
	View zoomOutView;
	TextView timeView;

}
