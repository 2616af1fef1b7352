/*
 * Draws a bar chart of satellite signal strengths from the attached SatelliteInfoManager, plus two
 * satellite counts. On each onDraw the satellites are split by prn into a group of prn 32 or below
 * and a group of prn 201 or above. Each group is sorted and cut to twelve, then drawn as gray slot
 * bars overlaid with signal bars whose fill or outline style selectPaint chooses. setSatCount
 * supplies the two counts shown under the chart.
 */
package com.car.control.remotetest;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.car.control.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SatelSignalChartView extends SatelliteBaseView {
	private Paint backgroundPaint; // background paint
	private Paint countPaint; // paint for satellite count's text
	private Paint labelPaint; // paint for satellite's id and signal value
	private Paint barPaint; // paint for bar

	private Paint outlinePaint; // paint for bar outline

	private Paint grayPaint; // paint for unused bar

	private Paint usedPaint; // paint for the bar with satellite in used

	/**
	 * Set only by setSatCount and drawn as text in onDraw, the left one at width/2-60 and the
	 * right one at width/2+50.
	 */
	private int leftCount; // the number of satellites for left chart
	private int rightCount; // the number of satellites for right chart

	/**
	 * Rebuilt from the manager on every draw, so between calls these only hold the last frame's
	 * groups.
	 */
	private List<SatelliteInfo> lowSats = null;
	private List<SatelliteInfo> highSats = null;

	/**
	 * Only read in onDraw; while it is false the two-group layout of drawDualChart is drawn.
	 */
	private boolean dualChart = false; // indicate show one chart or two charts

	/**
	 * Read once when the class loads, from the system's display metrics. The dp-based
	 * constants below are computed from it, so this block must stay above them.
	 */
	private static float density = 1.0f;
	static {
		density = Resources.getSystem().getDisplayMetrics().density;
	}
	private static final float topMargin = 7 * density;
	private static final float spacing = 3 * density;
	private static final int thresholds[] = { 15, 20, 25, 30, 35 };
	private static final float leftOffset = 17 * density;
	/**
	 * Left edge of the second group; with barWidth 8 dp and a step of 1.3 bar widths, twelve bars
	 * span 8*(11*1.3+1) = 122.4 dp, so the left group ends near 139.4 dp, well before this.
	 */
	private static final float rightOffset = 215 * density;
	/**
	 * Width given to one group when it is centered in drawLowChart; 128 dp leaves a little more
	 * than the 122.4 dp that twelve bars take.
	 */
	private static final float groupWidth = 128 * density;

	private static final float barWidth = 8 * density;

	public SatelSignalChartView(Context context) {
		this(context, null, 0);
	}

	public SatelSignalChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SatelSignalChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The paints read colors through getResources, so they are made after the View constructor
		// has run.
		initPaints();
	}

	private void initPaints() {
		barPaint = new Paint();
		barPaint.setAntiAlias(false);
		barPaint.setStrokeWidth(2.0f);

		// Copies barPaint's anti-alias and stroke width, then switches to stroke style.
		outlinePaint = new Paint(barPaint);
		outlinePaint.setColor(getResources().getColor(R.color.bar_outline));
		outlinePaint.setStyle(Paint.Style.STROKE);

		labelPaint = new Paint();
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(15.0f);
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(getResources().getColor(R.color.sigview_text_color));

		countPaint = new Paint();
		countPaint.setTextAlign(Paint.Align.CENTER);
		countPaint.setTextSize(60.0f);
		countPaint.setAntiAlias(true);
		countPaint.setColor(getResources().getColor(R.color.sigview_text_color));

		backgroundPaint = new Paint();
		backgroundPaint.setColor(getResources().getColor(R.color.sigview_background));

		grayPaint = new Paint();
		grayPaint.setAntiAlias(false);
		grayPaint.setColor(getResources().getColor(R.color.gray));

		usedPaint = new Paint();
		usedPaint.setAntiAlias(false);
		usedPaint.setColor(getResources().getColor(R.color.bar_used));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A fresh barPaint each frame clears the style and color that selectPaint left from the
		// previous frame.
		barPaint = new Paint();
		barPaint.setAntiAlias(false);
		barPaint.setStrokeWidth(2.0f);
		if (!dualChart) {
			drawDualChart(canvas);
		} else {
			drawLowChart(canvas);
		}
		// show the satellites count in chart
		canvas.drawText(String.valueOf(leftCount), getWidth() / 2 - 60, getHeight() - 70, countPaint);
		canvas.drawText(String.valueOf(rightCount), getWidth() / 2 + 50, getHeight() - 70, countPaint);
	}

	/**
	 * show one chart for satellite(s)
	 */
	private void drawLowChart(Canvas canvas) {

		// Only the group with prn 32 or below is built here; satellites above 32 are left out.
		lowSats = new ArrayList<SatelliteInfo>();

		float width = getWidth();
		// Bars use 70% of the view height, rounded down, and heightRatio maps snr 0..50 onto that
		// height less 6 px: a 200 px view gives height 140 and ratio 2.68, so snr 30 draws a bar
		// 80.4 px tall.
		float height = (float) Math.floor(getHeight() * 0.7f);
		float offsetHeight = topMargin + height;
		float heightRatio = (height - 6) / 50;

		SatelliteInfoManager satmgr = getSatelliteInfoManager();

		if (satmgr != null) {
			List<SatelliteInfo> sats = satmgr.getSatellites();

			for (int i = 0; i < sats.size(); i++) {
				if (sats.get(i).prn <= 32) {
					lowSats.add(sats.get(i));
				}
			}

			// Sorted by SatelliteInfo's own ordering, so the twelve kept are the first twelve in
			// that order.
			Collections.sort(lowSats);
			// show top 12 one in screen
			if (lowSats.size() > 12) lowSats = lowSats.subList(0, 12);

			float x0, x1, y1;
			for (int i = 0; i < 12; ++i) {
				// Bars step 1.3 bar widths apart, and the group is centered by half the space left
				// after groupWidth.
				x0 = i * barWidth * 1.3f + (width - groupWidth) / 2;
				canvas.drawRect(x0, topMargin, x0 + barWidth, offsetHeight, grayPaint);
				// Empty slots get a 0 label both below the bar and above it, in place of a prn and
				// a signal value.
				if (i >= lowSats.size()) {
					canvas.drawText(String.valueOf(0), x0 + barWidth / 2, topMargin + height + 15, labelPaint);
					canvas.drawText(String.valueOf(0), x0 + barWidth / 2, topMargin - 8, labelPaint);
				}
			}

			for (int i = 0; i < lowSats.size(); ++i) {
				SatelliteInfo sat = lowSats.get(i);
				x0 = sat.snr * heightRatio;
				x1 = i * barWidth * 1.3f + (width - groupWidth) / 2;
				// Bars grow upward from the baseline offsetHeight, so the top is the baseline
				// minus the scaled snr.
				y1 = offsetHeight - x0;
				Paint p = selectPaint(sat, satmgr);
				// A stroke paint keeps the color selectPaint gave it; a fill paint is set to green
				// here.
				if (p.getStyle() != Paint.Style.STROKE) {
					p.setColor(getResources().getColor(R.color.bar_green));
				}
				canvas.drawRect(x1, y1, x1 + barWidth, offsetHeight, p);
				outlinePaint.setColor(sat.color);

				canvas.drawText(String.valueOf(sat.prn), x1 + barWidth / 2, topMargin + height + 15, labelPaint);
				canvas.drawText(String.format("%2.0f", sat.snr), x1 + barWidth / 2, topMargin - 8, labelPaint);

			}
		}

	}

	/**
	 * show two chart for satellite
	 */
	private void drawDualChart(Canvas canvas) {
		lowSats = new ArrayList<SatelliteInfo>();
		highSats = new ArrayList<SatelliteInfo>();

		getWidth();
		float height = (float) Math.floor(getHeight() * 0.7f);
		float offsetHeight = topMargin + height;
		float heightRatio = (height - 6) / 50;

		SatelliteInfoManager satmgr = getSatelliteInfoManager();
		// With no manager both lists stay empty, so all 24 slots still draw as gray bars labeled
		// 0.
		if (satmgr != null) {
			List<SatelliteInfo> sats = satmgr.getSatellites();

			for (int i = 0; i < sats.size(); ++i) {
				if (sats.get(i).prn <= 32) {
					lowSats.add(sats.get(i));
				}
				if (sats.get(i).prn >= 201) {
					highSats.add(sats.get(i));
				}
			}

			Collections.sort(lowSats);
			Collections.sort(highSats);
			// show the top 12 satellites
			if (lowSats.size() > 12) lowSats = lowSats.subList(0, 12);
			if (highSats.size() > 12) highSats = highSats.subList(0, 12);
		}

		float x0, x1, y1;
		for (int i = 0; i < 12; ++i) {
			x0 = i * barWidth * 1.3f + leftOffset;
			canvas.drawRect(x0, topMargin, x0 + barWidth, offsetHeight, grayPaint);

			if (i >= lowSats.size()) {
				canvas.drawText(String.valueOf(0), x0 + barWidth / 2, topMargin + height + 15, labelPaint);
				canvas.drawText(String.valueOf(0), x0 + barWidth / 2, topMargin - 8, labelPaint);
			}
		}

		for (int i = 0; i < 12; ++i) {
			x0 = i * barWidth * 1.3f + rightOffset;
			canvas.drawRect(x0, topMargin, x0 + barWidth, offsetHeight, grayPaint);

			if (i >= highSats.size()) {
				// Same y as the left group's label, topMargin + height + 15, written as a
				// different sum.
				canvas.drawText(String.valueOf(0), x0 + barWidth / 2, height + 12 + topMargin + 3, labelPaint);
				canvas.drawText(String.valueOf(0), x0 + barWidth / 2, topMargin - 8, labelPaint);
			}
		}

		for (int i = 0; i < lowSats.size(); ++i) {
			SatelliteInfo sat = lowSats.get(i);
			x0 = sat.snr * heightRatio;
			x1 = i * barWidth * 1.3f + leftOffset;
			y1 = offsetHeight - x0;
			Paint p = selectPaint(sat, satmgr);
			if (p.getStyle() != Paint.Style.STROKE) {
				p.setColor(getResources().getColor(R.color.bar_green));
			}

			canvas.drawRect(x1, y1, x1 + barWidth, offsetHeight, p);
			outlinePaint.setColor(sat.color);

			canvas.drawText(String.valueOf(sat.prn), x1 + barWidth / 2, topMargin + height + 15, labelPaint);
			canvas.drawText(String.format("%2.0f", sat.snr), x1 + barWidth / 2, topMargin - 8, labelPaint);
		}

		for (int i = 0; i < highSats.size(); ++i) {
			SatelliteInfo sat = highSats.get(i);
			x0 = sat.snr * heightRatio;
			x1 = i * barWidth * 1.3f + rightOffset;
			y1 = offsetHeight - x0;
			Paint p = selectPaint(sat, satmgr);
			if (p.getStyle() != Paint.Style.STROKE) {
				// Filled bars in the right group are red, while those in the left group are green.
				p.setColor(getResources().getColor(R.color.bar_red));
			}
			canvas.drawRect(x1, y1, x1 + barWidth, offsetHeight, p);
			outlinePaint.setColor(sat.color);

			// These labels use fixed y positions 130 and 12, not the height-based ones used for
			// the empty slots.
			canvas.drawText(String.valueOf(sat.prn), barWidth / 2 + x1, 130f, labelPaint);
			canvas.drawText(String.format("%2.0f", sat.snr), x1 + barWidth / 2, 12f, labelPaint);

		}
	}

	/**
	 * Returns the shared barPaint, reconfigured. When isUsedInFix(-1) is false every bar is an
	 * outline, green for prn 32 or below and red for 201 or above; otherwise a satellite whose prn
	 * isUsedInFix reports gets a filled bar in the same colors. If no branch matches, barPaint
	 * keeps the color and style it last had in this frame, or the defaults of the Paint made in
	 * onDraw. Callers only reach it with a non-null satmgr, since the lists are empty otherwise.
	 */
	private Paint selectPaint(SatelliteInfo sat, SatelliteInfoManager satmgr) {
		// if the chart is for satellite using, use the special color
		if (!satmgr.isUsedInFix(-1) && sat.prn <= 32) {
			barPaint.setColor(getResources().getColor(R.color.bar_green));
			barPaint.setStyle(Paint.Style.STROKE);
		} else if (!satmgr.isUsedInFix(-1) && sat.prn >= 201) {
			barPaint.setColor(getResources().getColor(R.color.bar_red));
			barPaint.setStyle(Paint.Style.STROKE);
		} else if (satmgr.isUsedInFix(sat.prn) && sat.prn <= 32) {
			barPaint.setColor(getResources().getColor(R.color.bar_green));
			barPaint.setStyle(Paint.Style.FILL);
		} else if (satmgr.isUsedInFix(sat.prn) && sat.prn >= 201) {
			barPaint.setColor(getResources().getColor(R.color.bar_red));
			barPaint.setStyle(Paint.Style.FILL);
		}
		return barPaint;
	}

	/**
	 * Stores the two counts that onDraw draws, so they appear on the next redraw; firstFix turns
	 * the count text green, otherwise it gets the normal text color.
	 */
	public void setSatCount(int lowCount, int highCount, boolean firstFix) {
		leftCount = lowCount;
		rightCount = highCount;
		if (firstFix) countPaint.setColor(Color.GREEN);
		else
			countPaint.setColor(getResources().getColor(R.color.sigview_text_color));
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

}
