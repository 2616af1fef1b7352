/*
 * Draws a thin red vertical thumb that the user taps or drags across the view's width, and reports
 * its position as a 0 to 100 progress to a ConverSelectListener. A touch on or near the thumb
 * starts a drag, and a touch elsewhere first jumps the thumb to that x. Each move shifts the thumb
 * by the x change since the previous event, clamps it into the view, redraws and reports progress,
 * and lifting the finger ends the drag.
 */
package com.car.control.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ConverSelectView extends View implements View.OnTouchListener {

	/**
	 * Thumb width in pixels; 0 until the first draw with a size sets it to 2 dp.
	 */
	private int thumbWidth = 0;

	/**
	 * Left edge of the thumb in pixels, kept between 0 and the width less thumbWidth.
	 */
	private int thumbX = 0;

	private boolean dragging = false;

	/**
	 * x of the previous touch event, so each move applies only the change since then.
	 */
	private int downX;

	private Paint paint;

	private ConverSelectListener listener;

	public ConverSelectView(Context context) {
		super(context);
		initPaint();
	}

	public ConverSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public ConverSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public void setOnConverSelectListener(ConverSelectListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();

		if (width == 0 || height == 0)
			return;

		if (thumbWidth == 0) {
			thumbWidth = dpToPx(2);
		}

		canvas.drawRect(new Rect(thumbX, 0, thumbX + thumbWidth, height), paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// 按下
			// The hit area is the thumb grown by 10 dp on every side; either branch starts a drag,
			// but only a tap away from the thumb moves it and reports progress at once.
			if (isInside(new Rect(thumbX, 0, thumbX + thumbWidth, getHeight()),
					(int) event.getX(), (int) event.getY())) {
				dragging = true;
				if (listener != null) {
					listener.onDragStart();
				}
			} else {
				thumbX = (int) event.getX();
				if (thumbX < 0) {
					thumbX = 0;
				}
				if (thumbX > getWidth() - thumbWidth) {
					thumbX = getWidth() - thumbWidth;
				}
				dragging = true;
				if (listener != null) {
					listener.onDragStart();
					// Example: width 202 and thumbWidth 2 leave 200 px of travel, so thumbX 50
					// gives 50*100/200 = 25.
					int progress = (int) (thumbX * 1.0f * 100 / (getWidth() - thumbWidth));
					listener.onProgressChanged(progress);
				}
				invalidate();
			}
			downX = (int) event.getX();
			break;

		case MotionEvent.ACTION_MOVE:// 滑动
			if (dragging) {
				int offset = (int) event.getX() - downX;
				thumbX += offset;
				if (thumbX < 0) {
					thumbX = 0;
				}
				if (thumbX > getWidth() - thumbWidth) {
					thumbX = getWidth() - thumbWidth;
				}
				if (listener != null) {
					int progress = (int) (thumbX * 1.0f * 100 / (getWidth() - thumbWidth));
					listener.onProgressChanged(progress);
				}
				invalidate();
			}
			// Updated on every move, dragging or not, so the next offset is relative to this
			// event.
			downX = (int) event.getX();
			break;
		case MotionEvent.ACTION_UP: // 松开
			// onDragEnd is sent only if a drag was started, and the drag flag is cleared either
			// way.
			if (dragging) {
				if (listener != null) {
					listener.onDragEnd();
				}
			}
			dragging = false;

			break;
		}
		return true;
	}
	
	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		setOnTouchListener(this);
	}

	private boolean isInside(Rect rect, int x, int y) {
		// Each bound is widened by 10 dp, rounded to whole pixels by dpToPx.
		return (x >= rect.left - dpToPx(10) && x <= rect.right + dpToPx(10))
				&& (y >= rect.top - dpToPx(10) && y <= rect.bottom
						+ dpToPx(10));
	}

	private int dpToPx(float paramFloat) {
		return (int) (0.5F + paramFloat
				* getContext().getResources().getDisplayMetrics().density);
	}

	interface ConverSelectListener {

		void onDragStart();

		void onProgressChanged(int progress);

		void onDragEnd();

	}

}
