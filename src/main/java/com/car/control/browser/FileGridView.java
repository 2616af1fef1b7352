/*
 * Makes the grid measure to the full height of its rows instead of scrolling inside a fixed box.
 */
package com.car.control.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid of file thumbnails that is as tall as all its rows, so it can sit in a scrolling page
 * together with other views.
 */
public class FileGridView extends GridView {

	public FileGridView(Context context) {
		super(context);
	}

	public FileGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FileGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A size this large, given with AT_MOST, lets the grid lay out every row and report their
		// whole height. It still fits in the spec's size bits, which share the int with two mode
		// bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
