/*
 * Draws a horizontal track with a draggable left handle and a red progress marker, and turns
 * handle pixel positions into a start and end time for a TimeChangeListener. Handle and bar sizes
 * are set on the first onDraw that has a size, so setTimeLength and setProgressTime only act after
 * the view has drawn once. Touch events move the handles by the x change since the previous event,
 * clamp them into the track and send the new range out through notifyRange.
 */
package com.car.control.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.car.control.R;

public class ClipAudioBar extends View implements View.OnTouchListener {

	/**
	 * Width of each handle in pixels, also used as the track's side margin and as extra touch
	 * slop; 0 until the first sized draw.
	 */
	private int handleWidth = 0;

	private int barThickness = 0;

	private int progressWidth = 0;
	private int progressX = 0;

	/**
	 * Right edge of the left handle in pixels, where the selection starts.
	 */
	private int leftPos = 0;

	/**
	 * Left edge of the right handle in pixels, where the selection ends; with leftPos also 0 it
	 * means no range yet.
	 */
	private int rightPos = 0;

	private boolean leftDown = false;
	private boolean rightDown = false;

	/**
	 * x of the previous touch event, so each move applies only the change since then.
	 */
	private int downX;

	private long timeLength = 0;

	/**
	 * onTouch uses minRangePx as the largest allowed gap between leftPos and rightPos and
	 * maxRangePx as the smallest.
	 */
	private int minRangePx = 0;
	private int maxRangePx = 0;

	private Paint paint;

	private TimeChangeListener listener;

	public ClipAudioBar(Context context) {
		super(context);
		initPaint();
	}

	public ClipAudioBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public ClipAudioBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public void setOnTimeChangeListener(TimeChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Before the first draw this only stores the length; afterwards it also rescales the span
	 * bounds and resets the selection to the left edge.
	 */
	public void setTimeLength(long length) {
		timeLength = length;
		if (handleWidth != 0 && barThickness != 0) {
			int length_px = getWidth() - 2 * handleWidth;

			// Example: a 400 px track and a length of 2000000000 give 1000000000*400/2000000000 =
			// 200 px; any length up to 1000000000 exceeds the track and is clamped to 400.
			minRangePx = (int) (1000000000L * length_px * 1.0f / timeLength);
			maxRangePx = (int) (10000L * length_px * 1.0f / timeLength);
			if (minRangePx > length_px) {
				minRangePx = length_px;
			}

			if (maxRangePx > length_px) {
				maxRangePx = length_px;
			}
			// The selection restarts at the left edge with the widest allowed span, and the
			// listener gets the new times at once.
			leftPos = handleWidth;
			rightPos = leftPos + minRangePx;
			notifyRange();
			invalidate();
		}
	}

	public void setProgressTime(long position) {
		if (handleWidth != 0 && barThickness != 0) {
			// The marker's x is position / timeLength of the track width less the marker width,
			// plus the margin. Example: width 440, handleWidth 20, progressWidth 4 and half the
			// length give 396/2 + 20 = 218.
			progressX = (int) ((getWidth() - 2 * handleWidth - progressWidth) * position * 1.0f / timeLength)
					+ handleWidth;
		}
		invalidate();
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();

		if (width == 0 || height == 0)
			return;

		// Sizes are given in dp so they scale with screen density, and are set once.
		if (handleWidth == 0 && barThickness == 0) {
			handleWidth = dpToPx(getContext(), 10);
			barThickness = dpToPx(getContext(), 2);

			progressWidth = dpToPx(getContext(), 2);
		}
		// No range set yet, so the selection spans the whole track.
		if (leftPos == 0 && rightPos == 0) {
			leftPos = handleWidth;
			rightPos = width - handleWidth;
		}

		paint.setColor(getResources().getColor(R.color.photo_color));
		// Left handle as a full-height block ending at leftPos, then a thin line centred
		// vertically from x 0 to the right margin.
		canvas.drawRect(new Rect(leftPos - handleWidth, 0, leftPos, height), paint);
		canvas.drawRect(new Rect(0, height / 2 - barThickness / 2, width - handleWidth, height / 2 + barThickness / 2),
				paint);

		// The marker is drawn last so it sits on top, inset by barThickness at top and bottom.
		paint.setColor(Color.RED);
		canvas.drawRect(
				new Rect(progressX, barThickness, progressX + progressWidth, height - barThickness), paint);
	}

	/**
	 * Returns true for every event so the view keeps receiving the whole gesture; ACTION_UP clears
	 * both drag flags.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// 按下
			if (isInLeftHandle((int) event.getX(), (int) event.getY())) {
				leftDown = true;
			} else if (isInRightHandle((int) event.getX(), (int) event.getY())) {
				rightDown = true;
			}
			rightDown = false;
			downX = (int) event.getX();
			Log.i("CarSvc_ClipBarView", "mDownLeft = " + leftDown);
			Log.i("CarSvc_ClipBarView", "mDownRight = " + rightDown);
			break;

		case MotionEvent.ACTION_MOVE:// 滑动
			// Moves are ignored until a length is known, since the span bounds are still unset.
			if (timeLength == 0)
				break;
			if (leftDown) {
				// The left handle moves by the delta and stays between the left margin and
				// maxRangePx short of the right margin; then rightPos is pulled so the gap stays
				// between maxRangePx and minRangePx.
				int offset = (int) event.getX() - downX;
				leftPos += offset;

				if (leftPos < handleWidth) {
					leftPos = handleWidth;
				}
				if (leftPos > getWidth() - maxRangePx - handleWidth) {
					leftPos = getWidth() - maxRangePx - handleWidth;
				}
				if (rightPos - leftPos > minRangePx) {
					rightPos = leftPos + minRangePx;
				} else if (rightPos - leftPos < maxRangePx) {
					rightPos = leftPos + maxRangePx;
				}
				notifyRange();
				invalidate();
			} else if (rightDown) {
				int offset = (int) event.getX() - downX;
				rightPos += offset;

				if (rightPos > getWidth() - handleWidth) {
					rightPos = getWidth() - handleWidth;
				}

				if (rightPos < maxRangePx + handleWidth) {
					rightPos = maxRangePx + handleWidth;
				}

				if (rightPos - leftPos > minRangePx) {
					leftPos = rightPos - minRangePx;
				} else if (rightPos - leftPos < maxRangePx) {
					leftPos = rightPos - maxRangePx;
				}
				notifyRange();
				invalidate();
			}

			downX = (int) event.getX();

			break;
		case MotionEvent.ACTION_UP: // 松开
			// Releasing the handle lets the listener react to the final position.
			if (leftDown) {
				if (listener != null) {
					listener.onLeftTouched();
				}
			} else if (rightDown) {
				if (listener != null) {
					listener.onRightTouched();
				}
			}
			leftDown = false;
			rightDown = false;
			break;
		}
		return true;
	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		setOnTouchListener(this);
	}

	private int dpToPx(Context context, float paramFloat) {
		// Rounds to the nearest pixel. Example: 10 dp at density 2.0 gives 20.5, cast to 20.
		return (int) (0.5F + paramFloat
				* context.getResources().getDisplayMetrics().density);
	}

	private boolean isInLeftHandle(int x, int y) {
		return isInside(new Rect(leftPos - handleWidth, 0, leftPos, getHeight()), x, y);
	}

	private boolean isInRightHandle(int x, int y) {
		return isInside(new Rect(rightPos, 0, rightPos + handleWidth, getHeight()), x, y);
	}

	private boolean isInside(Rect rect, int x, int y) {
		// The rectangle is grown by handleWidth on every side, so the touch target is three handle
		// widths wide.
		return (x >= rect.left - handleWidth && x <= rect.right + handleWidth)
				&& (y >= rect.top - handleWidth && y <= rect.bottom + handleWidth);
	}

	private void notifyRange() {
		// Times are the handle positions as a fraction of the track between the margins. Example:
		// width 440 and handleWidth 20 give a 400 px track; leftPos 120 and rightPos 320 give
		// start = timeLength*100/400 and end = timeLength*300/400.
		int left = leftPos - handleWidth;
		int right = rightPos - handleWidth;
		int play_width = getWidth() - 2 * handleWidth;
		long start = (long) (timeLength * left * 1.0f / play_width);
		long end = (long) (timeLength * right * 1.0f / play_width);
		if (listener != null) {
			listener.onRangeChanged(start, end);
		}
	}

	interface TimeChangeListener {

		void onRangeChanged(long startTime, long endTime);

		void onLeftTouched();

		void onRightTouched();

	}

}
