// Small working replacement for the Android support library's LinearLayoutManager (served only as
// an AAR): stacks the RecyclerView's rows vertically, each as wide as its layout params ask.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /**
     * The context is ignored and orientation is always vertical; the library's class can also lay
     * rows out horizontally.
     */
    public LinearLayoutManager(Context context) {
    }

    @Override
    int[] measureChildren(RecyclerView parent, int widthMeasureSpec) {
        int horizontalPadding = parent.getPaddingLeft() + parent.getPaddingRight();
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int width = 0;
        int height = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int horizontalMargins = lp.leftMargin + lp.rightMargin;
            // Measures every row with unbounded height, while the library's manager lays out only
            // rows within the visible area.
            child.measure(
                    ViewGroup.getChildMeasureSpec(widthMeasureSpec, horizontalPadding + horizontalMargins, lp.width),
                    ViewGroup.getChildMeasureSpec(unbounded, 0, lp.height));
            width = Math.max(width, child.getMeasuredWidth() + horizontalMargins);
            height += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        return new int[] {width, height};
    }

    @Override
    void layoutChildren(RecyclerView parent) {
        int top = parent.getPaddingTop();
        int left = parent.getPaddingLeft();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            top += lp.topMargin;
            int childLeft = left + lp.leftMargin;
            child.layout(childLeft, top, childLeft + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + lp.bottomMargin;
        }
    }
}
