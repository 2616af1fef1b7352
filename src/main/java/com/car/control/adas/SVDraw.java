/*
 * Transparent SurfaceView drawn above other views that paints ADAS results: striped lane bands,
 * boxes around detected cars with optional distance labels and, in calibration mode, a draggable
 * crosshair with an OK button. Result coordinates are mapped to the screen by adding
 * offsetX/offsetY and multiplying by scaleX/scaleY, which surfaceChanged derives from an 800 by
 * 450 reference size along with the button bounds and drag limits. Drawing runs on mHandler:
 * message 1 goes to drawResults, 2 to setCheckpoint, and 3 ends the touch-active window one second
 * after a release. Touch events toggle drawEnabled with the button, drag the crosshair lines
 * within limits and save the crosshair back in result coordinates on release.
 */
package com.car.control.adas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.adas.core.AdasConfig;
import com.adas.core.ItemDialog;
import com.adas.core.LdwResult;
import com.adas.core.PostUploader;
import com.car.control.R;

public class SVDraw extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Static and volatile, so it is shared by every instance and seen across threads; dragging
	 * moves the lines only while it is false.
	 */
	public static volatile boolean drawEnabled = true;
	
	private final String logTag = "DVR.ADAS.SVDraw";
	/**
	 * Monitor for reading mHandler in getHandler and getHandlerNoWait.
	 */
	private final Object lock = new Object();
	
	private Paint linePaint;
	private Paint textPaint;
	private Paint fillPaint;

	private float startX;
	private float startY;
	/**
	 * Crosshair position in screen pixels, written both by touch handling and by handler-driven
	 * drawing, hence volatile.
	 */
	private volatile float configX;
	private volatile float configY;
	/**
	 * When true, setAdasCalibration ignores every call.
	 */
	boolean noCalibrationDrawing = false;

	/**
	 * Which crosshair line a press grabbed; set on ACTION_DOWN inside its hit band and cleared on
	 * ACTION_UP.
	 */
	private boolean landscapeDrag = false;
	private boolean portraitDrag = false;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Reused: the OK button bounds in calibration, then the label box for each car in drawResults.
	 */
	private Rect centerRect;

	/**
	 * OK button: centred horizontally, one fifth of the height wide, from y=10 to a tenth of the
	 * height; at 800x450 that is 355..445 by 10..45.
	 */
	private int btnTop;
	private int btnBottom;
	private int btnLeft;
	private int btnRight;
	private int state = 0;
	private boolean calibrationMode = false;
	private MotionEvent lastMotionEvent;

	/**
	 * Hit bands 30px either side of each crosshair line, refreshed on every calibration draw.
	 */
	private volatile Rect horizontalRect;
	private volatile Rect verticalRect;
	private int surfaceWidth;
	private int surfaceHeight;

	/**
	 * Screen pixels per reference unit; with a 1600x900 surface both are 2.
	 */
	private float scaleX;
	private float scaleY;
	private int offsetX = 80;
	private int offsetY = 45;
	private int frameWidth;

	private SurfaceHolder surfaceHolder;

	/**
	 * Drag limits: x in the middle third, y from h/2 - h/8 to h/2 + h/6; at 1280x720 that is
	 * 426..854 and 270..480.
	 */
	private float xMin;
	private float xMax;
	private float yMin;
	private float yMax;
	
	/**
	 * Transparent format plus on-top z-order make it an overlay; the visible display frame gives a
	 * first size until surfaceChanged reports the real one.
	 */
	public SVDraw(Context context, AttributeSet attrs) {
		super(context, attrs);

		surfaceHolder = this.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		this.setZOrderOnTop(true);
		
		Rect rect = new Rect();
		getWindowVisibleDisplayFrame(rect);
		screenWidth = rect.width();
		screenHeight = rect.height();
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		// The surface size becomes the screen size used by every mapping and limit below.
		surfaceWidth = arg2;
		surfaceHeight = arg3;
		screenWidth = arg2;
		screenHeight = arg3;

		scaleX = (float) screenWidth / 800;
		scaleY = (float) screenHeight / 450;

		btnLeft = screenWidth / 2 - screenHeight / 10;
		btnTop = 10;
		btnRight = screenWidth / 2 + screenHeight / 10;
		btnBottom = screenHeight / 10;

		xMin = screenWidth / 3;
		yMin = (screenHeight / 2 - screenHeight / 8);
		xMax = screenWidth - screenWidth / 3;
		yMax = (screenHeight / 2 + screenHeight / 6);
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		surfaceHolder = this.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		this.setZOrderOnTop(true);

		// These scales are provisional; surfaceChanged, which follows creation, replaces them from
		// the real size.
		scaleX = (float) 1.2;
		scaleY = (float) screenHeight / 450;

		frameWidth = 480;

		// The paints and rects the drawing methods use are created here.
		linePaint = new Paint();
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(60);
		textPaint.setStrokeWidth(3);
		textPaint.setTextAlign(Paint.Align.CENTER);

		centerRect = new Rect();

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		int fillColor = this.getResources().getColor(R.color.bg_press_grid);
		fillPaint.setColor(fillColor);

		horizontalRect = new Rect();
		verticalRect = new Rect();

		btnLeft = screenWidth / 2 - screenHeight / 10;
		btnTop = 10;
		btnRight = screenWidth / 2 + screenHeight / 10;
		btnBottom = screenHeight / 10;

		xMin = screenWidth / 3;
		yMin = (screenHeight / 2 - screenHeight / 8);
		xMax = screenWidth - screenWidth / 3;
		yMax = (screenHeight / 2 + screenHeight / 6);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// Drops queued result and checkpoint draws so they do not run after the surface is gone.
		if (mHandler != null) {
			mHandler.removeMessages(1);
			mHandler.removeMessages(2);
		}

	}

	public void setNoCalibrationDrawing(boolean b) {
		noCalibrationDrawing = b;
	}

	/**
	 * Leaving calibration turns drawing back on so the crosshair can no longer be dragged.
	 */
	public void setAdasCalibration(boolean b) {
		if (noCalibrationDrawing) {
			return;
		}
		calibrationMode = b;
		if (calibrationMode == false) {
			drawEnabled = true;
		}
	}


	/**
	 * True from a press until one second after release; meanwhile setCheckpoint keeps the touched
	 * position instead of taking the config's.
	 */
	boolean touchActive = false;

	/**
	 * Converts the config to screen pixels in place, e.g. x 120 with scale 2 gives (120 + 80) * 2
	 * = 400; outside calibration mode the canvas is posted without drawing.
	 */
	private void setCheckpoint(AdasResults adasResults) {

		if (!touchActive && adasResults != null) {
			AdasConfig config = adasResults.getConfig();
			config.setY((config.getY() + offsetY) * scaleY);
			config.setX((config.getX() + offsetX) * scaleX);
			configX = config.getX();
			configY = config.getY();
		}

		Log.d(logTag, "setCheckpoint draw config.getX() = " + configX
				+ " config.getY() = " + configY);

		Canvas canvas = surfaceHolder.lockCanvas();

		if (canvas == null) {
			return;
		}

		if (calibrationMode == true) {
			synchronized (surfaceHolder) {

				linePaint.setStrokeWidth(2);

				// The transparent surface keeps earlier content, so it is cleared before redrawing
				// the crosshair.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				canvas.drawRect(btnLeft, btnTop, btnRight, btnBottom, fillPaint);
				centerRect.set(btnLeft, btnTop, btnRight, btnBottom);

				Paint.FontMetrics fm = textPaint.getFontMetrics();
				// Offset from the rect's centre to the baseline that centres the text vertically
				// between the font's top and bottom.
				float yf = -fm.top / 2 - fm.bottom / 2;
				int y = (int) (centerRect.centerY() + yf);

				textPaint.setColor(Color.WHITE);
				linePaint.setColor(getResources().getColor(R.color.bg_press_grid));

				// Red marks a line pinned at a limit; exact equality works because dragging clamps
				// to these same values.
				if (configX == xMin || configX == xMax) {
					linePaint.setColor(Color.argb(255, 252, 25, 25)); // 赤色
				} else {
					linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
				}
				canvas.drawLine(configX, 0, configX, screenHeight, linePaint);
				verticalRect.set((int) configX - 30, 0, (int) configX + 30,
						screenHeight);

				if (configY == yMin || configY == yMax) {
					linePaint.setColor(Color.argb(255, 252, 25, 25)); // 赤色
				} else {
					linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
				}
				canvas.drawLine(0, configY, screenWidth, configY, linePaint);
				horizontalRect.set(0, (int) configY - 30, screenWidth,
						(int) configY + 30);

				canvas.drawText(getResources().getString(R.string.ok),
						centerRect.centerX(), y, textPaint);

			}
		}

		surfaceHolder.unlockCanvasAndPost(canvas);

	}

	@Override
	public android.os.Handler getHandler() {
		// Returns mHandler, waiting on lock while it is null.
		synchronized (lock) {
			if (mHandler == null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return mHandler;
		}
	}
	
	public android.os.Handler getHandlerNoWait() {
		synchronized (lock) {
			return mHandler;
		}
	}

	/**
	 * All three result parts are required; otherwise nothing is locked or drawn and the previous
	 * frame stays.
	 */
	public void drawResults(AdasResults adasResults) {
		
		if (adasResults == null) {
			return;
		}
		LdwResult ldwResults = adasResults.getLdwResults();
		ItemDialog fcwResults = adasResults.getFcwResults();
		AdasConfig config = adasResults.getConfig();

		Log.d(logTag, "ldwResults = " + ldwResults + " fcwResults = "
				+ fcwResults + " config = " + config);

		if (ldwResults == null || fcwResults == null || config == null) {
			return;
		}

		Canvas canvas = surfaceHolder.lockCanvas();

		if (canvas == null) {
			return;
		}

		synchronized (surfaceHolder) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			linePaint.setAntiAlias(true);
			linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
			linePaint.setStyle(Paint.Style.STROKE);

			textPaint.setStrokeWidth(3);
			
			linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
			
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			float yf = -fm.top / 2 - fm.bottom / 2;
			int textY = (int) (centerRect.centerY() + yf);

			textPaint.setColor(Color.WHITE);

			// In calibration the config position becomes the crosshair and dragging is allowed;
			// the config object is changed in place.
			if (calibrationMode) {
				drawEnabled = false;

				config.setY((config.getY() + offsetY) * scaleY);
				config.setX((config.getX() + offsetX) * scaleX);

				this.configX = config.getX();
				this.configY = config.getY();

				Log.d(logTag, "start canvas draw config.getX() = " + this.configX + " config.getY() = " + this.configY);

			}

			linePaint.setStrokeWidth(3);
			// draw ldws
			if (ldwResults.getLeftLane().getState() == 1
					|| ldwResults.getRightLane().getState() == 1) {
				linePaint.setColor(Color.YELLOW);

				Point[] lpoints = ldwResults.getLeftLane().getPoints();
				Point[] rpoints = ldwResults.getRightLane().getPoints();
										
				// The band covers the union of both lanes' vertical spans, e.g. left 200..400 and
				// right 210..380 give 200..400.
				Point lpoint = lpoints[0].y < rpoints[0].y ? lpoints[0]
						: rpoints[0];
				Point rpoint = lpoints[1].y > rpoints[1].y ? lpoints[1]
						: rpoints[1];
				int y_start = lpoint.y;
				int y_end = rpoint.y;
			
				// If the lead car's bottom edge lies inside the band and at least 20 above its
				// end, the band starts there, e.g. 200..400 with a car bottom at 300 becomes
				// 300..400.
				if (fcwResults.getCarNum() > 0 && fcwResults.getCarState() > 0) {
					int fcw_y = fcwResults.getCars()[0].getRect().getY()
							+ fcwResults.getCars()[0].getRect().getHeight();
					if (fcw_y > y_start && fcw_y < y_end - 20)
						y_start = fcw_y;
				}
	
				if (ldwResults.getWarningState() > 0)
					linePaint.setColor(Color.RED);
	
				Log.d(logTag, "--y_start="+y_start +", y_end="+ y_end);
						
				for (int y = y_start; y < y_end; y++) {
					// Draws 3 of every 10 rows, which gives the band its stripes.
					if (y % 10 <= 2) {
						// Linear interpolation along the lane through its two points, with integer
						// division before rounding; left points (100,200) and (0,400) at y=300
						// give 100 - 100*100/200 + 0.5, cast to 50.
						int x_start = (int) (lpoints[0].x - (y - lpoints[0].y)
								* (lpoints[0].x - lpoints[1].x)
								/ (lpoints[1].y - lpoints[0].y) + 0.5);
						int x_end = (int) (rpoints[0].x + (y - rpoints[0].y)
								* (rpoints[1].x - rpoints[0].x)
								/ (rpoints[1].y - rpoints[0].y) + 0.5);

						// Clamped to 0..640 before mapping to the screen.
						if (x_start <= 0)
							x_start = 0;
						if (x_end >= 640)
							x_end = 640;

						int startX = (int) ((x_start + offsetX) * scaleX);
						int endX = (int) ((x_end + offsetX) * scaleX);
					
						Log.d(logTag, "x_start="+startX + ", x_end=" + endX + ", y_start=" + y_start + ", y_end=" + y_end);
				
						canvas.drawLine(startX, (y + offsetY) * scaleY, endX,
								(y + offsetY) * scaleY, linePaint);
					}
				}
			}

			// The state colours only the first car.
			int carState = fcwResults.getCarState();
			Log.d(logTag, "carState = " + carState + " fcwResults.getCarNum() = "
					+ fcwResults.getCarNum());
			// draw fcw
			for (int i = 0; i < fcwResults.getCarNum(); i++) {
				linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
				linePaint.setStrokeWidth(2);
				textPaint.setColor(getResources().getColor(R.color.bg_press_grid));

				int distance = (int) fcwResults.getCars()[i].getDistance();
				PostUploader carwin = fcwResults.getCars()[i].getRect();

				// The car rect is converted to screen pixels in place, width and height by scale
				// only.
				carwin.setY((int) ((carwin.getY() + offsetY) * scaleY));
				carwin.setX((int) ((carwin.getX() + offsetX) * scaleX));
				carwin.setWidth((int) (carwin.getWidth() * scaleX));
				carwin.setHeight((int) (carwin.getHeight() * scaleY));

				// Car 0 turns yellow for state 1 and red for 2 or 3; the other cars keep the
				// default color.
				if (carState == 1 && i == 0) {
					linePaint.setColor(Color.YELLOW);
					textPaint.setColor(Color.YELLOW);
				} else if (carState == 2 && i == 0) {
					linePaint.setColor(Color.RED);
					textPaint.setColor(Color.RED);
				} else if (carState == 3 && i == 0) {
					// ｆｃｗの時の色
					linePaint.setColor(Color.RED);
					textPaint.setColor(Color.RED);
				}

				canvas.drawRect(carwin.getX(), carwin.getY(),
						carwin.getX() + carwin.getWidth(), carwin.getY() + carwin.getHeight(),
						linePaint);

				 // The label is centred 10px above the box; if wider than the box, it widens
				 // evenly around it, e.g. x 100, width 40, text 60 gives left 90.
				 if(config.getShowDistance() == 1) //show distance
				 {
					String strSpeed = distance + "m";
					float textWidth = textPaint.measureText(strSpeed);
					if (textWidth <= carwin.getWidth()) {
						centerRect.set(carwin.getX(), carwin.getY() - 10,
								carwin.getX() + carwin.getWidth(), carwin.getY() - 10);
					} else {
						int left = (int) (carwin.getX() - (textWidth / 2 - carwin.getWidth() / 2));
						centerRect.set(left, carwin.getY() - 10,
								(int) (left + textWidth), carwin.getY() - 10);
					}
					Paint.FontMetrics fm1 = textPaint.getFontMetrics();
					float yf1 = -fm1.top / 2 - fm1.bottom / 2;
					int y1 = (int) (centerRect.centerY() + yf1);
					canvas.drawText(strSpeed, centerRect.centerX(), y1,
							textPaint);
				}

				// draw shadow
				canvas.drawLine(carwin.getX(), (carwin.getY() + carwin.getHeight() - 2),
						(carwin.getX() + carwin.getWidth()), (carwin.getY() + carwin.getHeight() - 2), linePaint);

				canvas.drawLine(carwin.getX(),
						(carwin.getY() + carwin.getHeight() - 2),
						carwin.getX() + carwin.getWidth(),
						(carwin.getY() + carwin.getHeight() - 2), linePaint);

				canvas.drawLine(carwin.getX(),
						 (carwin.getY() + carwin.getHeight() - 3),
						(carwin.getX() + carwin.getWidth()),
						(carwin.getY() + carwin.getHeight() - 3), linePaint);
			}

			// Posted inside the same synchronized block that drew the frame.
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Log.d(logTag, "onTouchEvent: x = " + event.getX() + ", y = " + event.getY());

		lastMotionEvent = event;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mHandler != null) {
				mHandler.removeMessages(MSG_TOUCH_INACTIVE);
			}
			touchActive = true;
			float x = event.getX();
			float y = event.getY();

			Log.d(logTag, "x = " + x + " y = " + y + " mBtnLeft = " + btnLeft +
					" mBtnRight = " + btnRight);
			// A press on the button exits calibration when dragging is on, otherwise it enables
			// dragging.
			if (x > btnLeft && x < btnRight && y > btnTop && y < btnBottom) {
				if (drawEnabled == false) {
					drawEnabled = true;
					calibrationMode = false;
					AdasManager.getInstance(getContext()).setCalibrationMode(calibrationMode);
				} else {
					drawEnabled = false;
				}
			} else {
				startX = event.getX();
				startY = event.getY();

				// The horizontal band is checked first, so a press where the bands cross drags the
				// horizontal line.
				if (horizontalRect.contains((int) startX, (int) startY)) {
					landscapeDrag = true;
				} else {
					if (verticalRect.contains((int) startX, (int) startY)) {
						portraitDrag = true;
					}
				}
			}

			Log.d(logTag, "Down isLand = " + landscapeDrag + " isPort = "
					+ portraitDrag + " mStartX = " + startX + " mStartY = "
					+ startY + " mDrawAdasCalibration = " + calibrationMode);

			break;
		case MotionEvent.ACTION_MOVE:
			// Lines move only while drawing is disabled, clamped to the limits.
			if (drawEnabled == false) {
				
				if (landscapeDrag == true) {
					if (event.getY() >= yMax) {
						configY = yMax;
					} else if (event.getY() <= yMin) {
						configY = yMin;
					} else {
						configY = event.getY();
					}
					
				} else if (portraitDrag == true) {
					if (event.getX() >= xMax) {
						configX = xMax;
					} else if (event.getX() <= xMin) {
						configX = xMin;
					} else {
						configX = event.getX();
					}
				}
			}
			Log.d(logTag, "Move sConfigX = " + this.configX + " sConfigY = "
					+ this.configY);

			// Passing null redraws with the touched position.
			setCheckpoint(null);
			break;
		case MotionEvent.ACTION_UP:
			if (mHandler != null) {
				mHandler.removeMessages(MSG_TOUCH_INACTIVE);
				// The touch-active window ends one second after release; a new press cancels it.
				mHandler.sendEmptyMessageDelayed(MSG_TOUCH_INACTIVE, 1000);
			}

			// Inverse of the screen mapping. For example, configX 360 with scale 2 and offset 80
			// gives 100. This is saved on the release of a line dragged in calibration.
			if (calibrationMode && (portraitDrag || landscapeDrag)) {
				AdasManager.getInstance(getContext()).saveConfig(this.configX / scaleX - offsetX, this.configY /scaleY - offsetY);
			}
			portraitDrag = false;
			landscapeDrag = false;
			break;

		}
		// Calibration consumes every touch; otherwise the default handling applies.
		if (calibrationMode == true) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}
	


	public MotionEvent getLastMotionEvent() {
		return lastMotionEvent;
	}

	private static final int MSG_DRAW_RESULTS = 1;
	private static final int MSG_CHECKPOINT = 2;
	private static final int MSG_TOUCH_INACTIVE = 3;

	/**
	 * Bound to the looper of the thread that builds the view, so every draw message runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CHECKPOINT:
				AdasResults adas = (AdasResults) msg.obj;
				setCheckpoint(adas);
				break;
			case MSG_TOUCH_INACTIVE:
				touchActive = false;
				break;
			case MSG_DRAW_RESULTS:		
				AdasResults adasResults = (AdasResults) msg.obj;
				drawResults(adasResults);
				break;
			}
		}
	};

}
