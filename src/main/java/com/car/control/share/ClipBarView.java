/*
 * Draws a framed selection window over a track with two draggable handles, a red progress marker
 * and translucent shading outside the window, and turns handle pixel positions into a start and
 * end time for a ClipBarTimeListener. Sizes are set on the first onDraw that has a size, and only
 * then do setTimeLength and setProgressTime take effect. Touch events move a handle by the x
 * change since the previous event, clamp both handles so the window width stays within the
 * computed bounds, and report the new times through notifyRange.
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

public class ClipBarView extends View implements View.OnTouchListener {

	/**
	 * Width of each handle in pixels, also the track's side margin and extra touch slop; 0 until
	 * the first sized draw.
	 */
	private int handleWidth = 0;

	private int barThickness = 0;

	private int progressWidth = 0;
	private int progressX = 0;

	/**
	 * Right edge of the left handle in pixels, where the window starts.
	 */
	private int leftPos = 0;

	/**
	 * Left edge of the right handle in pixels, where the window ends; both at 0 means no range
	 * yet.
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
	 * onTouch keeps rightPos - leftPos at most minRangePx and at least maxRangePx.
	 */
	private int minRangePx = 0;
	private int maxRangePx = 0;

	private Paint paint;

	private ClipBarTimeListener listener;

	public ClipBarView(Context context) {
		super(context);
		initPaint();
	}

	public ClipBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public ClipBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public void setOnTimeChangeListener(ClipBarTimeListener listener) {
		this.listener = listener;
	}

	/**
	 * Before the first draw this only stores the length; afterwards it rescales the window bounds
	 * and places the window at the left edge at its largest width.
	 */
	public void setTimeLength(long length) {
		timeLength = length;
		if (handleWidth != 0 && barThickness != 0) {
			int length_px = getWidth() - 2 * handleWidth;

			// Example: a 400 px track and a length of 60000 give 30000*400/60000 = 200 px and
			// 3000*400/60000 = 20 px; lengths up to 30000 clamp minRangePx to the full 400.
			minRangePx = (int) (30000L * length_px * 1.0f / timeLength);
			maxRangePx = (int) (3000L * length_px * 1.0f / timeLength);
			if (minRangePx > length_px) {
				minRangePx = length_px;
			}

			if (maxRangePx > length_px) {
				maxRangePx = length_px;
			}
			leftPos = handleWidth;
			rightPos = leftPos + minRangePx;
			notifyRange();
			invalidate();
		}
	}

	public void setProgressTime(long position) {
		if (handleWidth != 0 && barThickness != 0) {
			// The marker's x is position / timeLength of the track width less the marker width,
			// plus the margin. Example: width 440, handleWidth 20, progressWidth 4 and a quarter
			// of the length give 396/4 + 20 = 119.
			progressX = (int) ((getWidth() - 2 * handleWidth - progressWidth)
					* position * 1.0f / timeLength)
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

		// Sizes are given in dp and set once, on the first draw with a size.
		if (handleWidth == 0 && barThickness == 0) {
			handleWidth = dpToPx(getContext(), 10);
			barThickness = dpToPx(getContext(), 2);

			progressWidth = dpToPx(getContext(), 2);
		}
		// No range set yet, so the window covers the whole track.
		if (leftPos == 0 && rightPos == 0) {
			leftPos = handleWidth;
			rightPos = width - handleWidth;
		}

		// Opaque yellow frame: left handle, top edge, right handle and bottom edge, each edge
		// spanning from the outer side of one handle to the other.
		paint.setColor(0xFFFFE400);
		canvas.drawRect(new Rect(leftPos - handleWidth, 0, leftPos, height),
				paint);
		canvas.drawRect(new Rect(leftPos - handleWidth, 0, rightPos
				+ handleWidth, barThickness), paint);
		canvas.drawRect(new Rect(rightPos, 0, rightPos + handleWidth, height),
				paint);
		canvas.drawRect(new Rect(leftPos - handleWidth, height - barThickness,
				rightPos + handleWidth, height), paint);

		// The marker sits inside the frame, inset by barThickness at top and bottom.
		paint.setColor(Color.RED);
		canvas.drawRect(new Rect(progressX, barThickness, progressX
				+ progressWidth, height - barThickness), paint);
		// Translucent black shades the track outside the window, and only on sides where a handle
		// has moved in from the edge.
		if (leftPos > handleWidth) {
			paint.setColor(0x9f000000);
			canvas.drawRect(new Rect(0, 0, leftPos - handleWidth, height),
					paint);
		}

		if (rightPos < width - handleWidth) {
			paint.setColor(0x9f000000);
			canvas.drawRect(
					new Rect(rightPos + handleWidth, 0, width, height), paint);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// 按下
			// The left handle is tested first, so where the widened touch areas overlap the left
			// one wins.
			if (isInLeftHandle((int) event.getX(), (int) event.getY())) {
				leftDown = true;
			} else if (isInRightHandle((int) event.getX(), (int) event.getY())) {
				rightDown = true;
			}
			downX = (int) event.getX();
			Log.i("CarSvc_ClipBarView", "mDownLeft = " + leftDown);
			Log.i("CarSvc_ClipBarView", "mDownRight = " + rightDown);
			break;

		case MotionEvent.ACTION_MOVE:// 滑动
			// Moves are ignored until a length is known, since the window bounds are still unset.
			if (timeLength == 0)
				break;
			if (leftDown) {
				// The left handle stays between the left margin and maxRangePx short of the right
				// margin; rightPos then follows so the gap stays between maxRangePx and
				// minRangePx.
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
				// The right handle stays between maxRangePx past the left margin and the right
				// margin; leftPos then follows to keep the same gap bounds.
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

			// Updated after every move so the next offset is relative to this event.
			downX = (int) event.getX();

			break;
		case MotionEvent.ACTION_UP: // 松开
			// Releasing a handle lets the listener react to the final position.
			if (leftDown) {
				if (listener != null) {
					listener.onLeftTouched();
				}
			} else if(rightDown){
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
		// Rounds to the nearest pixel. Example: 10 dp at density 3.0 gives 30.5, cast to 30.
		return (int) (0.5F + paramFloat
				* context.getResources().getDisplayMetrics().density);
	}

	private boolean isInLeftHandle(int x, int y) {
		return isInside(new Rect(leftPos - handleWidth, 0, leftPos,
				getHeight()), x, y);
	}

	private boolean isInRightHandle(int x, int y) {
		return isInside(new Rect(rightPos, 0, rightPos + handleWidth,
				getHeight()), x, y);
	}

	private boolean isInside(Rect rect, int x, int y) {
		// The rectangle is grown by handleWidth on every side, so each handle's touch target is
		// three handle widths wide.
		return (x >= rect.left - handleWidth && x <= rect.right + handleWidth)
				&& (y >= rect.top - handleWidth && y <= rect.bottom
						+ handleWidth);
	}

	private void notifyRange() {
		// Times are the handle positions as a fraction of the track between the margins. Example:
		// width 440 and handleWidth 20 give a 400 px track; rightPos 220 gives end =
		// timeLength*200/400, half the length.
		int left = leftPos - handleWidth;
		int right = rightPos - handleWidth;
		int play_width = getWidth() - 2 * handleWidth;
		long start = (long) (timeLength * left * 1.0f / play_width);
		long end = (long) (timeLength * right * 1.0f / play_width);
		if (listener != null) {
			listener.onRangeChanged(start, end);
		}
	}

	interface ClipBarTimeListener {

		void onRangeChanged(long startTime, long endTime);

		void onLeftTouched();

		void onRightTouched();

	}

}
