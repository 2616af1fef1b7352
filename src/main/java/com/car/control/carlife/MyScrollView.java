/*
 * Provides a ScrollView that reports over-scroll events to one optional listener, passing whether
 * the vertical offset was clamped.
 */
package com.car.control.carlife;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
    /**
     * Holds a single listener; setting another replaces it, and null turns the reports off.
     */
    private ScrollToBottomListener scrollToBottomListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollToBottomListener(ScrollToBottomListener listener) {
        this.scrollToBottomListener = listener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // Over-scroll at offset 0, the top, is not reported; every other call is, with clampedY
        // saying whether the offset hit the limit.
        if (scrollY != 0 && this.scrollToBottomListener != null) {
            scrollToBottomListener.onScrolledToBottom(clampedY);
        }
    }

    public interface ScrollToBottomListener {
        public void onScrolledToBottom(boolean reach);
    }
}
