/*
 * Shows one bitmap through an image matrix made of two parts: baseMatrix fits the bitmap to the
 * view, and suppMatrix carries the zoom and pan on top, so getScale reads only suppMatrix. Pinches
 * (once initialize has run), zoomTo animations and drags change suppMatrix and go through
 * applyMatrix, which clamps the pan and installs the product. At scale 1, drags instead build
 * swipeOffset, which onDraw uses to slide the current bitmap and its neighbour, and a long enough
 * swipe is reported to the listener on release.
 */
package com.car.control.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Full-screen picture viewer: the picture is fitted to the view and can be zoomed (pinch, or
 * zoomIn/zoomOut) and panned while zoomed. At scale 1 a horizontal swipe drags the picture aside,
 * showing the previous or next picture next to it; released past a quarter of the width, the
 * listener is told to move to that picture.
 */
public class ImageViewTouchBase extends ImageView {

	public interface OnBitmapMoveListener {
		void onMoveToPrevious(ImageViewTouchBase view);

		void onMoveToNext(ImageViewTouchBase view);
	}

	private static final float MAX_SCALE = 4f;

	private Bitmap bitmap;
	private Bitmap prevBitmap;
	private Bitmap nextBitmap;
	/** Fits the bitmap into the view, centred. */
	private final Matrix baseMatrix = new Matrix();
	/** The user's zoom and pan on top of baseMatrix. */
	private final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private ScaleGestureDetector scaleDetector;
	private OnBitmapMoveListener listener;
	/** Horizontal drag of a swipe at scale 1, in pixels. */
	private float swipeOffset;
	private float lastX;
	private float lastY;

	public ImageViewTouchBase(Context context) {
		super(context);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before pinch zoom works; until then scaleDetector is null and onTouchEvent handles
	 * only drags.
	 */
	public void initialize() {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the new zoom to 1..4 and turns it into a relative factor, since postScale
				// multiplies the current matrix. For example, at 3.5 with a factor of 1.5 the
				// target 5.25 is cut to 4, giving a delta of about 1.14.
				float target = Math.max(1f, Math.min(MAX_SCALE, getScale() * detector.getScaleFactor()));
				float delta = target / getScale();
				suppMatrix.postScale(delta, delta, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	public void setOnBitmapMoveListener(OnBitmapMoveListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows bitmap (null shows nothing), fitted to the view. resetSupp drops the zoom and pan.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		this.bitmap = bitmap;
		swipeOffset = 0;
		if (resetSupp) {
			suppMatrix.reset();
		}
		super.setImageBitmap(bitmap);
		// Before layout the view size is 0, so fit leaves baseMatrix at identity until onLayout
		// refits it.
		fit(bitmap, baseMatrix);
		applyMatrix();
	}

	public void setPrevImageBitmap(Bitmap bitmap) {
		prevBitmap = bitmap;
	}

	public void setNextImageBitmap(Bitmap bitmap) {
		nextBitmap = bitmap;
	}

	/** The zoom: 1 when the picture just fits the view. */
	public float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Zooms to scale around the view's centre over durationMs. */
	public void zoomIn(float scale, int durationMs) {
		zoomTo(scale, durationMs);
	}

	/** Zooms back to scale (1: the fitted picture) over durationMs. */
	public void zoomOut(float scale, int durationMs) {
		zoomTo(scale, durationMs);
	}

	/**
	 * Each frame interpolates the wanted scale linearly over the duration and divides it by the
	 * current scale to get the step for postScale. It then reposts itself until the time is used
	 * up. Ending at scale 1 resets suppMatrix outright, which also drops any leftover pan.
	 */
	private void zoomTo(final float target, final int durationMs) {
		final float start = getScale();
		final long startTime = SystemClock.uptimeMillis();
		post(new Runnable() {
			@Override
			public void run() {
				float f = durationMs <= 0 ? 1f
						: Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) durationMs);
				if (f >= 1f && target == 1f) {
					suppMatrix.reset();
				} else {
					float delta = (start + (target - start) * f) / getScale();
					suppMatrix.postScale(delta, delta, getWidth() / 2f, getHeight() / 2f);
				}
				applyMatrix();
				if (f < 1f) {
					post(this);
				}
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			fit(bitmap, baseMatrix);
			applyMatrix();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scaleDetector != null) {
			scaleDetector.onTouchEvent(event);
			// While a pinch is in progress, its events are not also taken as drags.
			if (scaleDetector.isInProgress()) {
				return true;
			}
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE: {
			float dx = event.getX() - lastX;
			float dy = event.getY() - lastY;
			lastX = event.getX();
			lastY = event.getY();
			if (getScale() > 1f) {
				suppMatrix.postTranslate(dx, dy);
				applyMatrix();
			} else {
				swipeOffset += dx;
				invalidate();
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			float offset = swipeOffset;
			swipeOffset = 0;
			invalidate();
			if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null
					&& Math.abs(offset) > getWidth() / 4f) {
				if (offset > 0 && prevBitmap != null) {
					listener.onMoveToPrevious(this);
				} else if (offset < 0 && nextBitmap != null) {
					listener.onMoveToNext(this);
				}
			}
			return true;
		}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The activity recycles bitmaps its cache drops; one of those may still be set here.
		if (bitmap != null && bitmap.isRecycled()) {
			return;
		}
		if (swipeOffset == 0) {
			super.onDraw(canvas);
			return;
		}
		canvas.save();
		canvas.translate(swipeOffset, 0);
		super.onDraw(canvas);
		canvas.restore();
		Bitmap side = swipeOffset > 0 ? prevBitmap : nextBitmap;
		if (side != null && !side.isRecycled()) {
			Matrix m = new Matrix();
			fit(side, m);
			// The neighbour sits one view width away. With an offset of 100 on a 1080 px view, the
			// previous picture is drawn from -980, so its box ends where the current one's begins.
			m.postTranslate(swipeOffset + (swipeOffset > 0 ? -getWidth() : getWidth()), 0);
			canvas.drawBitmap(side, m, paint);
		}
	}

	/** Sets m to show b fitted into the view and centred. */
	private void fit(Bitmap b, Matrix m) {
		m.reset();
		int w = getWidth();
		int h = getHeight();
		if (b == null || w == 0 || h == 0) {
			return;
		}
		m.setRectToRect(new RectF(0, 0, b.getWidth(), b.getHeight()), new RectF(0, 0, w, h),
				Matrix.ScaleToFit.CENTER);
	}

	/** Keeps the zoomed picture on screen (centred where smaller than the view) and shows it. */
	private void applyMatrix() {
		// The correction is added to suppMatrix itself, so the clamped pan persists. A picture
		// mapped 2160 px wide in a 1080 px view with its left edge at 50 gets dx = -50, closing
		// the gap; a picture narrower than the view is centred on that axis.
		if (bitmap != null && getWidth() > 0) {
			displayMatrix.set(baseMatrix);
			displayMatrix.postConcat(suppMatrix);
			RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			displayMatrix.mapRect(rect);
			float dx = 0;
			float dy = 0;
			if (rect.width() <= getWidth()) {
				dx = (getWidth() - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < getWidth()) {
				dx = getWidth() - rect.right;
			}
			if (rect.height() <= getHeight()) {
				dy = (getHeight() - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < getHeight()) {
				dy = getHeight() - rect.bottom;
			}
			suppMatrix.postTranslate(dx, dy);
		}
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		setImageMatrix(displayMatrix);
		invalidate();
	}
}
