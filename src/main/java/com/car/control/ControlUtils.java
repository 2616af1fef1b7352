/*
 * Holds app-wide page settings and helpers. A fixed array of pager page ids decides which features
 * are enabled: indexOfPage backs containsPage, which backs isCarLifeEnabled and isMonitorEnabled.
 * createPageView builds and binds the view for a page id. styleDialog restyles a platform
 * AlertDialog by finding its internal views through their resource names.
 */
package com.car.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.car.control.carlife.CarLifeView;
import com.car.control.cloud.CarCloudView;
import com.car.control.dvr.CameraPreviewView;
import com.car.control.monitor.MonitorView;

public final class ControlUtils {
	/**
	 * Array order is the page order, and indexOfPage returns the position in it; for example
	 * R.id.monitor gives 2.
	 */
	public static final int[] pageIds = new int[]{R.id.car_life, R.id.camera_preview, R.id.monitor, R.id.cloud};
	/**
	 * Computed once when the class loads, from the external storage root.
	 */
	public static final String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/CarViewer";

	public static void installMultiDex(Context ctx) {
		MultiDex.install(ctx);
	}

	public static int indexOfPage(int id) {
		for (int i = 0; i < pageIds.length; i++) {
			if (pageIds[i] == id) {
				return i;
			}
		}

		// -1 means the id is not a configured page; containsPage depends on this value.
		return -1;
	}

	static boolean containsPage(int id) {
		return indexOfPage(id) != -1;
	}

	public static final boolean isCarLifeEnabled() {
		return containsPage(R.id.car_life);
	}

	public static final boolean isMonitorEnabled() {
		return containsPage(R.id.monitor);
	}

	/**
	 * Also accepts R.id.phone_files, which is not in pageIds; an id with no matching case returns
	 * null and nothing is bound.
	 */
	public static final IPagerView createPageView(Context ctx, View root, int id) {
		IPagerView view = null;

		switch (id) {
			case R.id.phone_files:
				view = new PhoneFilesView(ctx);
				break;
			case R.id.car_life:
				view = new CarLifeView(ctx);
				break;
			case R.id.camera_preview:
				view = new CameraPreviewView(ctx);
				break;
			case R.id.monitor:
				view = new MonitorView(ctx);
				break;
			case R.id.cloud:
				view = new CarCloudView(ctx);
				break;
		}
		if (view != null) {
			view.bindView(root);
		}
		return view;
	}

	/**
	 * Finds framework views through getIdentifier by name, and any of them may be absent. The
	 * divider and layout steps are skipped when their view is null, and a missing title view ends
	 * the method early.
	 */
	public static void styleDialog(AlertDialog dialog) {
		// Set title divider color
		final Resources res = dialog.getContext().getResources();
		int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
		View titleDivider = dialog.findViewById(titleDividerId);
		if (titleDivider != null) {
			titleDivider.setBackgroundColor(res.getColor(R.color.grey_divider));
		}

		LinearLayout titleLayout = (LinearLayout) dialog.findViewById(res.getIdentifier("title_template", "id", "android"));
		if (titleLayout != null) {
			LinearLayout.LayoutParams titleRatio
					= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
			// Keeps the old start and end margins but sets the top and bottom margins to 1 pixel,
			// in new full-width, wrap-content params.
			titleRatio.setMargins(titleLayoutParams.getMarginStart(), 1, titleLayoutParams.getMarginEnd(), 1);
			titleLayout.setLayoutParams(titleRatio);
		}
		// Set title text color
		int alertTitleId = res.getIdentifier("alertTitle", "id", "android");
		TextView alertTitle = (TextView) dialog.findViewById(alertTitleId);
		if (alertTitle == null) {
			return;
		}
		alertTitle.setTextColor(res.getColor(R.color.text_color));
		alertTitle.setTextAppearance(dialog.getContext(), R.style.AcBar_titleStyle);
	}
}
