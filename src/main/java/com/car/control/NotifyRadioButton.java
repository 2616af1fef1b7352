package com.car.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RadioButton;

/**
 * Radio button that, when showNotify is set, draws a red dot to the right of its centred text;
 * setShowNotify stores the flag and triggers a redraw.
 */
public class NotifyRadioButton extends RadioButton {
    Paint notifyPaint;
    float notifyRadius;
    boolean showNotify;

    public NotifyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        notifyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        notifyPaint.setColor(Color.RED);
        // COMPLEX_UNIT_PX returns the value unchanged, so the radius is 12 pixels on every screen
        // density.
        notifyRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 12, context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showNotify) {
            final String text = getText().toString();
            final Paint paint = getPaint();
            float textWidth = paint.measureText(text);
            // Assumes centred text. For example, width 200 and text width 60 give 70 + 60 + 12 +
            // 10 = 152; the centre is drawn 10 above the vertical middle.
            float cx = (getWidth() - textWidth)/2 + textWidth + notifyRadius + 10;
            canvas.drawCircle(cx, getHeight()/2 - 10, notifyRadius, notifyPaint);
        }
    }

    public void setShowNotify(boolean showNotify) {
        this.showNotify = showNotify;
        // invalidate schedules onDraw, so the dot appears or disappears on the next frame.
        invalidate();
    }
}
