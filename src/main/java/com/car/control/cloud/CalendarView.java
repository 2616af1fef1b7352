/*
 * Draws a month as a fixed grid of 7 columns by 6 rows (42 day cells) under a row of weekday
 * names, and turns taps and horizontal swipes into selection and month-change events.
 * CalendarStyle builds sizes and paints once a changed layout pass runs. Each draw first rebuilds
 * the grid numbers and bounds from displayDate, then paints the selection, the day numbers and
 * rings on dates listed in availableDays. Every method that uses the shared Calendar field calls
 * setTime first. Touch down records the tapped cell and date; touch up decides between swipe and
 * tap.
 */
package com.car.control.cloud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.car.control.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarView extends View implements View.OnTouchListener {

    /**
     * Its sizes and paints are null until initLayout runs from onLayout, so drawing depends on a
     * changed layout pass having happened first.
     */
    private CalendarStyle style;
    /**
     * Scratch calendar shared by drawing, grid computation, touch handling and month navigation;
     * each of them sets its time before reading it.
     */
    private Calendar calendar;
    private Date displayDate; // 当前显示的日期
    private Date today; //系统日期

    private Date selectedStart; //选择起始日期
    private Date selectedEnd; //选择结束日期
    private Date downDate; //点击日期
    private int firstDayIndex; //日期1在网格中的位置0-41
    private int nextMonthIndex; //下个月1日在网格中的位置0-41
    private int downIndex;  //点击日期在网格中的位置0-41
    private int[] dayNumbers = new int[42]; //网格日期数字，0-41
	
	/**
	 * Dates of cell 0 and cell 41 as computed by computeGrid, keeping displayDate's time of day;
	 * drawSelectionRange uses them to skip selections lying wholly outside the grid.
	 */
	private Date gridStartDate;
	private Date gridEndDate;
	
    /**
     * In multi-select mode this is true after the first tap has moved one end of the range; the
     * next tap collapses the selection to one day and clears it.
     */
    private boolean rangeStarted = false; //选择模式多选，范围标记
    private boolean selectMore = false;    //是否多选模式
    private Point touchDownPoint = new Point();//touch按下坐标位置
    
    /**
     * Strings in yyyy-MM-dd form, compared with the formatted date of each cell in onDraw.
     */
    private ArrayList<String> availableDays = new ArrayList<String>(); //可以点击日期标记

    // Listeners
    private OnCalendarActionListener listener;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    
    public interface OnCalendarActionListener {
        void onDateSelected(Date startDate, Date endDate, Date clickedDate); //多选模式 下 startDate和endDate不等，单选模式相等。
        void prevMonth();
        void nextMonth();
    }

    /**
     * Calendar style attributes
     */
    private class CalendarStyle {

        public int width;
        public int height;
        public float density;
        
        public Paint gridPaint; //网格画笔
        public Paint weekNamePaint;  //星期名画笔
        public Paint dayNumberPaint; //日期画笔
        public Paint titlePaint;    //月份画笔
        public Paint dimFillPaint;  //暗色画笔
        public Paint ringPaint;  //光环画笔
        public Paint selectedPaint;  //被选择标示画笔
        
        public Path gridPath;

        public float headerOffset;
        public float headerHeight; //星期栏高度
        public float cellHeight; //网格高度
        public float cellWidth; //网格宽度
        public float lineWidth; //网格线宽
        
        public int backgroundColor = Color.parseColor("#FFFFFF");
        public int highlightColor = Color.RED; //高亮当天日期
        public int accentColor = Color.parseColor("#5677FC"); //范围日期圈
        public String[] weekDayNames = getResources().getStringArray(R.array.days);
        private int textColor = Color.BLACK;
        private int headerTextColor = Color.parseColor("#666666");
        private int dimTextColor = Color.parseColor("#CCCCCC");

        public CalendarStyle() {
        }

        /**
         * Splits the height into one weekday header and six equal rows, with the header at 1.3 ×
         * 0.7 = 0.91 of a seventh of the height. For a view 768 px tall, a seventh is about 109.7,
         * headerHeight about 99.8 and cellHeight (768 − 99.8) / 6 ≈ 111.4. cellWidth is width / 7,
         * e.g. 1080 / 7 ≈ 154.3.
         */
        public void initLayout() {
            headerOffset = 0;
            float rowHeight = height / 7f;
            headerHeight = (float)((rowHeight + 0.3f * rowHeight) * 0.7); //星期栏占70%比重
            cellHeight = (height - headerOffset - headerHeight) / 6;
            cellWidth = width / 7f;
            
            float pxp = density;  //每dp对应的像素数
            gridPaint = new Paint();
            gridPaint.setColor(dimTextColor);
            gridPaint.setStyle(Paint.Style.STROKE);
            // Half a dp but never thinner than one pixel: at density 1.5 this gives 0.75, which is
            // raised to 1.
            lineWidth = (float) (0.5 * pxp);
            lineWidth = lineWidth<1 ? 1 : lineWidth;
            gridPaint.setStrokeWidth(lineWidth);
            //绘制title cell
            titlePaint = new Paint();
            titlePaint.setColor(textColor);
            titlePaint.setAntiAlias(true);
            // Title and day numbers are sized at 40% of the row height, and weekday names at 40%
            // of the header height.
            float fontSize = cellHeight*0.4f;
            Log.d("CarSvc_CalendarView", "text size:"+fontSize);
            titlePaint.setTextSize(fontSize);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);

            //绘制week name cell
            weekNamePaint = new Paint();
            weekNamePaint.setColor(textColor);
            weekNamePaint.setAntiAlias(true);
            fontSize = headerHeight*0.4f;
            weekNamePaint.setTextSize(fontSize);
            
            //绘制day cell
            dayNumberPaint = new Paint();
            dayNumberPaint.setColor(textColor);
            dayNumberPaint.setAntiAlias(true);
            fontSize = cellHeight*0.4f;
            dayNumberPaint.setTextSize(fontSize);

            //绘制网格
            gridPath = new Path();
            // The path starts at the origin, so this first segment is the top border. Then come
            // the header's bottom edge, five inner row boundaries and vertical lines at columns 1
            // to 6, which run from the top through the header.
            gridPath.rLineTo(width, 0);
            gridPath.moveTo(0, headerOffset + headerHeight);
            gridPath.rLineTo(width, 0);
            for(int i=1; i< 6; i++) {
                gridPath.moveTo(0, headerOffset + headerHeight + i*cellHeight);
                gridPath.rLineTo(width, 0);
                gridPath.moveTo(i*cellWidth, headerOffset);
                gridPath.rLineTo(0, height - headerOffset);
            }
            gridPath.moveTo(cellWidth*6, headerOffset);
            gridPath.rLineTo(0, height - headerOffset);
            
            dimFillPaint = new Paint();
            dimFillPaint.setAntiAlias(true);
            dimFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            dimFillPaint.setColor(headerTextColor);
            
            selectedPaint = new Paint();
            selectedPaint.setAntiAlias(true);
            selectedPaint.setStyle(Paint.Style.FILL);
            selectedPaint.setColor(accentColor);
            
            ringPaint = new Paint();
            ringPaint.setAntiAlias(true);
            ringPaint.setStyle(Paint.Style.STROKE);
            // No color is set here; drawMarkCircle sets it on each call.
            ringPaint.setStrokeWidth(dpToPx(2));
        }
    }
    
	public CalendarView(Context context) {
		super(context);
		init();
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Selection, displayed month and today all start at the current moment, so the first draw
	 * shows the current month with today selected.
	 */
	private void init() {
        today = new Date();
        selectedStart = selectedEnd = today;
        displayDate = today;
        calendar = Calendar.getInstance();
        calendar.setTime(displayDate);
        
        style = new CalendarStyle();
        style.density =getResources().getDisplayMetrics().density;
        // The resource color replaces the default accentColor from CalendarStyle's field
        // initializer.
        style.accentColor = getResources().getColor(R.color.photo_color);
        setBackgroundColor(style.backgroundColor);
        this.setOnTouchListener(this);
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored: the view is always the full screen width and two
        // fifths of the screen height (integer division), e.g. 1080 × 768 on a 1080 × 1920
        // display.
        style.width = getResources().getDisplayMetrics().widthPixels;
        style.height = getResources().getDisplayMetrics().heightPixels * 2/5;
        int widthSize = MeasureSpec.makeMeasureSpec(style.width, MeasureSpec.EXACTLY);
        int heightSize = MeasureSpec.makeMeasureSpec(style.height, MeasureSpec.EXACTLY);
        setMeasuredDimension(widthSize, heightSize);
        super.onMeasure(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d("CarSvc_CalendarView", "[onLayout] changed:"+(changed? "new size" : "not change")+" left:"+left+
        		" top:"+top+" right:"+right+" bottom:"+bottom);
        // Paints and grid geometry are rebuilt only when the size or position changed, because
        // they depend on style.width and style.height set in onMeasure.
        if (changed) {
        	style.initLayout();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	Log.d("CarSvc_CalendarView", "onDraw");
    	
    	//绘制星期行
        canvas.drawRect(0, style.headerHeight, style.width+0, style.headerHeight+style.lineWidth, style.gridPaint);

        // Weekday labels sit on a baseline three quarters down the header, and each label is
        // centered in its column by its measured width.
        final float weekTop = ((style.headerHeight * 3) / 4) + style.headerOffset;
        
        for (int index = 0; index < style.weekDayNames.length; index++) {
            String label = style.weekDayNames[index];
            float xPos = index*style.cellWidth + (style.cellWidth - style.weekNamePaint.measureText(label)) / 2;
            canvas.drawText(label, xPos, weekTop, style.weekNamePaint);
        }
        
       //绘制网格
        computeGrid();
        //绘制选择的区域
        drawSelectionRange(canvas);
        
        //查找系统当前日期的号数
        int todayIndex = -1;
        // computeGrid has just refreshed firstDayIndex. Today is highlighted only when displayDate
        // and today share year and month, and its cell is firstDayIndex plus day − 1; e.g. the
        // 15th with firstDayIndex 3 lands in cell 17.
        calendar.setTime(displayDate);
        String dismonth = ""+calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH);
        calendar.setTime(today);
        String todaymonth = ""+calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH);
        if(dismonth.equals(todaymonth)) { //如果显示的月份是系统当月
        	int _day = calendar.get(Calendar.DAY_OF_MONTH);
        	todayIndex = firstDayIndex+_day-1;
        }
        //下个月或者左滑
        if(isPrevMonthCell(downIndex)) {
        	
        } else if(isNextMonthCell(downIndex)) {
        	
        }
        
        //绘制日期
        for (int index = 0; index < 42; index++) {
            // For each cell the calendar moves to that cell's month (previous or next for dimmed
            // cells) and then to its day number, giving the yyyy-MM-dd string looked up in
            // availableDays. Calendar.add keeps the day within the target month's length, so a
            // displayDate on the 31st still lands inside a shorter neighbouring month before the
            // day is set.
            int color = style.textColor;
            calendar.setTime(displayDate);
            if (isPrevMonthCell(index)) {
            	color = style.dimTextColor;
            	calendar.add(Calendar.MONTH, -1);
            } else if (isNextMonthCell(index)) {
            	color = style.dimTextColor;
            	calendar.add(Calendar.MONTH, 1);
            }
            // Today's highlight color overrides both the dimmed and the normal text color.
            if(todayIndex!=-1 && index==todayIndex) {
            	color = style.highlightColor;
            }
            drawDayText(canvas, index, ""+dayNumbers[index], color);
            
            //测试日期是否符合设定条件，符合则加一个圈
            calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[index]);
            Date date = calendar.getTime();
            String s = dateFormat.format(date);
            if(availableDays.contains(s)) {
            	// The ring is drawn after the selection fill and the number, so it sits on top of
            	// both.
            	drawMarkCircle(canvas, index, 0xFFFF9900);
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Fills dayNumbers, firstDayIndex, nextMonthIndex, gridStartDate and gridEndDate for
     * displayDate's month, and leaves the calendar on the grid's last day.
     */
    private void computeGrid() {
        calendar.setTime(displayDate);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); //1(Sunday)-7(Saturday)
		Log.d("CarSvc_CalendarView", "day in week:"+dayOfWeek);
		// Sunday maps to 8, so the index runs from 1 to 7 and is never 0. A month starting on
		// Sunday therefore gives its whole first row to the previous month. Example: a month whose
		// 1st is a Wednesday (DAY_OF_WEEK 4) gets firstDayIndex 3.
		if(dayOfWeek==1) {
			dayOfWeek = 8;
		}
        firstDayIndex = (dayOfWeek - 1); //[1-7]
        dayNumbers[firstDayIndex] = 1;
        
        // Given the mapping above, this is always true.
        if (firstDayIndex > 0) {
        	// Day 0 rolls the lenient Calendar back to the previous month's last day, and the loop
        	// counts backwards from there. With firstDayIndex 3 and a 31-day previous month, cells
        	// 0..2 hold 29, 30 and 31.
        	calendar.set(Calendar.DAY_OF_MONTH, 0); //跳到上个月的尾部
        	int lastDayOfLastMonth = calendar.get(Calendar.DAY_OF_MONTH);
        	for (int i = firstDayIndex-1; i >= 0; i--) {
        		dayNumbers[i] = lastDayOfLastMonth;
        		lastDayOfLastMonth--;
        	}
        	// The calendar is still in the previous month, so this yields the date of cell 0.
        	calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[0]); //设日历日期为网格第一天
        }
        gridStartDate = calendar.getTime();
        
        //填写当前月剩余的号数
        calendar.setTime(displayDate);
        // Moving to the next month and setting day 0 gives the displayed month's last day. Cell
        // firstDayIndex already holds 1, so the loop fills days 2 through the last.
        calendar.add(Calendar.MONTH, 1); //跳转到下个月
        calendar.set(Calendar.DAY_OF_MONTH, 0); //跳到当前月最后一天
        int lastDayOfCurrentMonth = calendar.get(Calendar.DAY_OF_MONTH); //当前月最后一天号数
        for (int i = 1; i < lastDayOfCurrentMonth; i++) {
            dayNumbers[firstDayIndex + i] = i + 1;
        }
        
        //填写下月号数
        nextMonthIndex = (firstDayIndex + lastDayOfCurrentMonth);
        for (int i = nextMonthIndex; i < 42; i++) {
            dayNumbers[i] = (i-nextMonthIndex + 1);
        }
        // The calendar sits on the displayed month's last day, so one more day moves it to the
        // next month's 1st before cell 41's day is applied.
        if(nextMonthIndex<42) {
        	calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[41]); //设日历日期为网格最后一天
        gridEndDate = calendar.getTime();
    }

    /**
     * Cells are numbered row by row, so position 16 is column 3, row 3. The baseline sits two
     * thirds down the cell, and the number is centered by its measured width.
     */
    private void drawDayText(Canvas canvas, int position, String day, int color) {
        int col = columnOf(position);
        int row = rowOf(position);
        style.dayNumberPaint.setColor(color);
        float top = style.headerOffset + style.headerHeight + (row-1)*style.cellHeight + style.cellHeight*2/3;
        canvas.drawText(day, (col - 1) * style.cellWidth + (style.cellWidth - style.dayNumberPaint.measureText(day)) / 2, top, style.dayNumberPaint);
    }
    
    //绘制有消息的日期
    private void drawMarkCircle(Canvas canvas, int position, int color) {
        // The radius is half the smaller cell side minus the grid line and a 4 dp margin. With
        // cells of 154.3 × 111.4, a line of 1.5 and 4 dp = 12 px at density 3, that gives (111.4 −
        // 1.5 − 12) / 2 ≈ 49. The center lies in the middle of the cell area that begins after the
        // grid line.
        int cx = columnOf(position);
        int cy = rowOf(position);
        style.ringPaint.setColor(color);
        float left = (cx - 1) * style.cellWidth + style.lineWidth;
        float top = style.headerOffset + style.headerHeight + (cy-1)*style.cellHeight + style.lineWidth;
		float d = (style.cellWidth < style.cellHeight) ? ((style.cellWidth - style.lineWidth-dpToPx(4)) / 2) : ((style.cellHeight - style.lineWidth-dpToPx(4)) / 2);
        canvas.drawCircle(left+(style.cellWidth-style.lineWidth)/2, top+(style.cellHeight-style.lineWidth)/2, d, style.ringPaint);
    }
    
    //绘制选择区域
    private void drawSelectedCircle(Canvas canvas, int position, int color) {
        // Uses the same geometry as drawMarkCircle, but fills with selectedPaint instead of
        // stroking a ring.
        int cx = columnOf(position);
        int cy = rowOf(position);
        style.selectedPaint.setColor(color);
        float left = (cx - 1)*style.cellWidth + style.lineWidth;
        float top = style.headerOffset + style.headerHeight + (cy-1)*style.cellHeight + style.lineWidth;
		float d = (style.cellWidth < style.cellHeight) ? ((style.cellWidth - style.lineWidth-dpToPx(4)) / 2) : ((style.cellHeight - style.lineWidth-dpToPx(4)) / 2);
        canvas.drawCircle(left+(style.cellWidth-style.lineWidth)/2, top+(style.cellHeight-style.lineWidth)/2, d, style.selectedPaint);
    }
    
    private void drawSelectionRange(Canvas canvas) {
        // Nothing is drawn when the whole selection lies before the grid's first date or after its
        // last.
        if (!(selectedEnd.before(gridStartDate))
                && !(selectedStart.after(gridEndDate))) {
            // The three searches cover the previous-month, current-month and next-month cells in
            // that order, each with the calendar moved to that month. They stop once the end date
            // is found. A start that is never found lies before the grid, so filling starts at
            // cell 0; an end that is never found lies after it, so filling runs to cell 41.
            int[] indexes = {-1, -1}; //[0]起始位置，[1]结束位置
            calendar.setTime(displayDate);
            calendar.add(Calendar.MONTH, -1);  //查找上月
            findSelectionIndices(0, firstDayIndex, calendar, indexes);
            if(indexes[1] == -1) {
            	calendar.setTime(displayDate);  //查找当前月
            	findSelectionIndices(firstDayIndex, nextMonthIndex, calendar, indexes);
            }
            if(indexes[1] == -1) {
            	calendar.setTime(displayDate);  //查找下月
                calendar.add(Calendar.MONTH, 1);
                findSelectionIndices(nextMonthIndex, 42, calendar, indexes);
            }
            if(indexes[0] == -1) {
            	indexes[0] = 0;
            }
            if(indexes[1] == -1) {
            	indexes[1] = 41;
            }
            for (int index=indexes[0]; index<=indexes[1]; index++) {
            	drawSelectedCircle(canvas, index, style.accentColor);
            }
        }
    }
    
    /**
     * Sets the calendar's day to each cell's number and compares by exact timestamp, so a selected
     * Date matches only a cell built with the same time of day. The start match goes into
     * indexes[0], and the first end match goes into indexes[1] and ends the loop. The calendar
     * passed in is modified.
     */
    private void findSelectionIndices(int start, int end, Calendar calendar, int[] indexes) {
    	Date date;
    	for (int i=start; i < end; i++) {
    		calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[i]);
        	date = calendar.getTime();
            if (date.compareTo(selectedStart) == 0) {
                indexes[0] = i;
            }
            if (date.compareTo(selectedEnd) == 0) {
                indexes[1] = i;
                break;
            }
        }
        return;
    }

    public Date getSelectedStartDate() {
        return selectedStart;
    }

    public Date getSelectedEndDate() {
        return selectedEnd;
    }
    
    public Date getDownDate() {
        return downDate;
    }

    /**
     * Valid only after computeGrid has run for the current displayDate.
     */
    private boolean isPrevMonthCell(int index) {
    	return index < firstDayIndex;
    }

    private boolean isNextMonthCell(int index) {
        return index >= nextMonthIndex;
    }

    /**
     * Both are 1-based: index 0 is column 1, row 1, and index 41 is column 7, row 6.
     */
    private int columnOf(int index) {
        return index % 7 + 1;
    }

    private int rowOf(int index) {
        return index / 7 + 1;
    }
    
    /**
     * The month is 1-based and not zero-padded, so March reads as year-3.
     */
    public String getYearAndmonth() {
    	calendar.setTime(displayDate);
    	return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH)+1);
    }
    
    /**
     * Calendar.add keeps the day within the new month's length, e.g. a displayed 31st becomes the
     * 30th in a 30-day month. The view is redrawn and the new month's label returned.
     */
    public String prevMonth() {
    	calendar.setTime(displayDate);
    	calendar.add(Calendar.MONTH, -1); //跳转到上个月
    	displayDate = calendar.getTime();
    	invalidate();
        return getYearAndmonth();
    }
    
    public String nextMonth() {
    	calendar.setTime(displayDate);
    	calendar.add(Calendar.MONTH, 1); //跳转到下个月
    	displayDate = calendar.getTime();
    	invalidate();
        return getYearAndmonth();
    }
    
    public void setCalendarData(Date date) {
    	displayDate = date;
    	calendar.setTime(date);
    	invalidate();
    }
    
    public void getCalendatData() {
		calendar.getTime();
    }

    
    public void setSelectMore(boolean flag) {
    	selectMore = flag;
    }

    /**
     * Replaces the view's own list with a copy of the given entries; postInvalidate allows calling
     * this from a non-UI thread.
     */
    public void setAvailableDay(ArrayList<String> dates) {
    	availableDays.clear();
    	availableDays.addAll(dates);
    	postInvalidate();
    }
    
    public void clearAvailableDays() {
    	availableDays.clear();
    	postInvalidate();
    }

    /**
     * Sets the start, end and tapped date back to the Date captured as today in init.
     */
    public void resetSelection() {
        downDate = selectedEnd = selectedStart = today;
        postInvalidate();
    }
    
    /**
     * Touches in the header leave downIndex and downDate unchanged. Example: x = 400 with
     * cellWidth 154.3 gives column 3, and 250 px below the header with cellHeight 111.4 gives row
     * 3, so the index is (3 − 1) × 7 + 3 − 1 = 16. The tapped date is then built in that cell's
     * own month.
     */
    private void handleTouchDown(float x, float y) {
        if (y > style.headerOffset+style.headerHeight) {
            int col = (int) (Math.floor(x / style.cellWidth) + 1);
            int row = (int) (Math.floor(((y-(style.headerOffset+style.headerHeight)) / style.cellHeight) + 1));
            int indx = (row - 1)*7 + col - 1;
            Log.d("CarSvc_CalendarView", "downIndex:"+indx);
            downIndex = indx;
            calendar.setTime(displayDate);
            if(isPrevMonthCell(downIndex)) {
            	calendar.add(Calendar.MONTH, -1);
            } else if (isNextMonthCell(downIndex)) {
            	calendar.add(Calendar.MONTH, 1);
            }
            calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[downIndex]);
            downDate = calendar.getTime();
        }
        invalidate();
    }
    
	/**
	 * Returns true for every event so the view keeps receiving the gesture through ACTION_UP. The
	 * down position is stored to measure the swipe distance.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	touchDownPoint.x = (int) event.getX();
	    	touchDownPoint.y = (int) event.getY();
	    	handleTouchDown(event.getX(), event.getY());
	        break;
	    case MotionEvent.ACTION_UP:
	        // A horizontal drag of more than 100dp counts as a swipe. Dragging right asks for the
	        // previous month, and dragging left asks for the next one.
	        float MINMOVE = dpToPx(100);
	        if (event.getX() - touchDownPoint.x > MINMOVE) {
	        	listener.prevMonth(); //上一个月
	            break;
	        } else if (touchDownPoint.x - event.getX() > MINMOVE) {
	        	listener.nextMonth(); //下一个月
	            break;
	        } else { //点下去未动，为点中事件
	        	// downDate stays null until a touch lands in the day grid, so taps before that are
	        	// ignored.
	        	if(downDate == null) {
	        		break;
	        	}
	            if(selectMore) { //多选模式
	                // The first tap extends the range. A date before the current start becomes the
	                // new start, and the old start becomes the end; otherwise the tap becomes the
	                // end. E.g. a start on the 10th and a tap on the 5th give 5 to 10. The second
	                // tap resets to a one-day selection without notifying the listener.
	                if(!rangeStarted) { //第一点
	                	if (downDate.before(selectedStart)) {
	                		selectedEnd = selectedStart;
	                		selectedStart = downDate;
	                    } else {
	                    	selectedEnd = downDate;
	                    }
	                	rangeStarted = true;
	                	listener.onDateSelected(selectedStart, selectedEnd, downDate);
	                } else { //点下第二点，取消选中，按两个点都重新点
	                	selectedStart = selectedEnd = downDate;
	                	rangeStarted = false;
	                }
	            } else { //单选模式
	            	selectedStart = selectedEnd = downDate;
	            	listener.onDateSelected(selectedStart, selectedEnd, downDate);
	            }
	            invalidate();
	        }
	        break;
	    }
        return true;
	}
	
    /**
     * Rounds to the nearest pixel, e.g. 100 dp at density 2.75 gives 275 + 0.5, which truncates to
     * 275.
     */
    private int dpToPx(float dp) {
       return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
    
    /**
     * onTouch calls this listener for swipes and for taps.
     */
    public void setOnItemClickListener(OnCalendarActionListener listener) {
        this.listener = listener;
    }
}
