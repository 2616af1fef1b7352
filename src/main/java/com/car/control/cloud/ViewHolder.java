package com.car.control.cloud;

import android.view.View;
import android.widget.TextView;

/**
 * The adapter that uses this class fills all of its fields.
 */
final class ViewHolder {
	View topView;// 顶点
	View bottomView;// 底点
	View middleView;// 过程点
	TextView textView;
	View sideView;

}
