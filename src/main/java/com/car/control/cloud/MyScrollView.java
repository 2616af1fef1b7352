/*
 * A ScrollView that, after its base handling, passes every change in scroll offset to one optional
 * listener.
 */
package com.car.control.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
    /**
     * Only one listener is held. setScrollViewListener replaces it, and null turns the callback
     * off.
     */
    private ScrollViewListener scrollListener = null;

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context) {
        super(context);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        if (scrollListener != null) {
            scrollListener.onScrollPositionChanged(this, x, y, oldx, oldy);
        }
    }

    public interface ScrollViewListener {
        public void onScrollPositionChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
