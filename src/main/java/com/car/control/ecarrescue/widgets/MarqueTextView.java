/*
 * A TextView whose isFocused always returns true, so a marquee keeps scrolling without the view
 * holding real focus. Every constructor only forwards to TextView.
 */
package com.car.control.ecarrescue.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueTextView extends TextView {
    
	public MarqueTextView(Context context) {
		super(context);
	}

	public MarqueTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
    
	// Always reports focus so the marquee keeps scrolling
	@Override
	public boolean isFocused() {
		return true;
	}
}
