/*
 * Draws a circular countdown: a dark filled disc with a red ring that shrinks as time runs out,
 * and reports progress to a listener. start records the wall-clock start and duration and requests
 * a redraw. Each onDraw then works out elapsed time from the clock, reports the remaining time,
 * draws the remaining arc and invalidates itself again, so the animation is a redraw loop with no
 * timer. When time is up, or a click arrives while the ad item allows skipping, onFinish fires and
 * the listener is dropped.
 */
package com.car.control.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.car.ad.AdItem;

public class ADCountTimeView extends View {

    /**
     * onCountStart fires inside start, onTick fires from each frame with the milliseconds left,
     * and onFinish fires once before the listener is cleared.
     */
    public interface CountdownListener {
        public void onCountStart();
        public void onTick(long millisUntilFinished);
        public void onFinish();
    }

    private Paint paint;

    /**
     * Zero means not yet computed; the first onDraw sets it to 2dp in pixels and keeps it.
     */
    private int borderWidth = 0;
    private long startTime = 0L;
    private long duration = 0L;
    private CountdownListener countdownListener;
    private AdItem adItem;

    public ADCountTimeView(Context context) {
        super(context);
        init();
    }

    public ADCountTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ADCountTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setADItem(AdItem item) {
        adItem = item;
    }

    /**
     * Calling again restarts the clock and replaces the listener; postInvalidate lets this be
     * called from a non-UI thread.
     */
    public void start(long duration,  CountdownListener listener) {
        this.startTime = System.currentTimeMillis();
        this.duration = duration;
        this.countdownListener = listener;
        if(countdownListener != null) {
            countdownListener.onCountStart();
        }
        postInvalidate();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if(w == 0 || h == 0) {
            return;
        }
        // Leaves a 1px margin, e.g. a 100x80 view gives min(98, 78) / 2 = 39.
        int radius = Math.min(w - 2, h - 2)/2;
        if(borderWidth == 0) {
            borderWidth = dpToPx(getContext(), 2f)/*dp*/;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF0F3446);
        // The disc is inset by the border width so the ring can sit around it.
        canvas.drawCircle(w/2, h/2, radius - borderWidth, paint);

        long currentTime = System.currentTimeMillis();
        if(currentTime < startTime + duration) {
            if(countdownListener != null) {
                countdownListener.onTick(startTime + duration - currentTime);
            }
            // Elapsed share of a full turn, e.g. 1500 ms into 5000 ms gives 108 degrees.
            float sweepAngle = (currentTime - startTime) * 360f / duration;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFFF0000);
            paint.setStrokeWidth(borderWidth);
            // The oval is inset by half the stroke because a stroke is centred on its path, so the
            // ring's outer edge lands on the radius.
            RectF rectF = new RectF(w/2f - radius + borderWidth/2f,
                    h/2f - radius + borderWidth/2f,
                    w/2f + radius - borderWidth/2f,
                    h/2f + radius - borderWidth/2f);
            // Starts at 12 o'clock (-90) pushed on by the elapsed sweep and covers only what
            // remains; with 108 elapsed it starts at 18 degrees and spans 252.
            canvas.drawArc(rectF, -90 + sweepAngle, 360 - sweepAngle, false, paint);
            // Schedules the next frame; without it the ring would freeze after one draw.
            invalidate();
        } else {
            if(countdownListener != null) {
                countdownListener.onFinish();
            }
            // Once the listener is gone, later draws make no more calls, and no invalidate is
            // issued, so the loop stops.
            countdownListener = null;
        }

    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A nonzero skip lets a tap end the countdown early; adItem is read directly, so
                // setADItem must come first.
                if(adItem.skip != 0) {
                    if(countdownListener != null) {
                        countdownListener.onFinish();
                    }
                    countdownListener = null;
                }
            }
        });
    }

    //将dp值转为像素值
    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 2dp at density 2.75 gives 5.5 + 0.5 = 6.
        return (int) (dp * scale + 0.5f);
    }

}
