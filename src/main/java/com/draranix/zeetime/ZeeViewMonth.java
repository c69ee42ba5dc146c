/*
 * Draws a month calendar and that month's schedule entries as text onto one bitmap, shows it in an
 * ImageView, and opens the new-schedule dialog when a day is tapped. onResume calls Reload, which
 * loads schedules and counts the entries for CurrentYear and CurrentMonth to decide how many
 * screen-width pages the bitmap needs. Reload then draws one calendar per page with a slice of
 * those entries below it. Layout uses unscaled units that drawTextToBitmap multiplies by
 * Support.getScale(). drawCalendarMonth stores day positions in calDayPos, and the touch listener
 * compares the tap point against them.
 */
package com.draranix.zeetime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;

public class ZeeViewMonth extends Activity {

	/**
	 * Set in onCreate; ReloadActivity dereferences it, so it only works after an instance has been
	 * created.
	 */
	static ZeeViewMonth thisActivity;
	
    public static int CurrentYear = 0;
    /**
     * Zero-based like Calendar months: 11 wraps to month 0 of the next year, and displayed dates
     * add 1.
     */
    public static int CurrentMonth = 0;
    ImageView view;
	float currentX = 0;
	float currentY = 0;
	/**
	 * Pixel position of each day's top-left corner, indexed by day minus one; slots past the
	 * month's length stay null and the touch test skips them.
	 */
	Point[] calDayPos = new Point[31];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zeeview_month);

        view = (ImageView) this.findViewById(R.id.monthView);
        
        thisActivity=this;
    }

	public static void ReloadActivity() {
		thisActivity.Reload();
		
	}

	/**
	 * scheduleFrom and scheduleTo form a half-open range of entry indices, and offsetX is the
	 * unscaled left edge of the page being drawn.
	 */
	void drawCalendarMonth(Bitmap viewBitmap, final int year, final int month, int scheduleFrom, int scheduleTo, int offsetX) {
		
		String[] days = new String [7];
		days [0] = "Mo";
		days [1] = "Di";
		days [2] = "Mi";
		days [3] = "Do";
		days [4] = "Fr";
		days [5] = "Sa";
		days [6] = "So";
		
	    drawTextToBitmap (viewBitmap, offsetX, 0, Support.months[month], 16, Color.BLACK, true);
	    for (int currentDay = 0; currentDay < 7; currentDay++){
	    	drawTextToBitmap (viewBitmap, offsetX + 10 + (currentDay * 45), 20, days[currentDay], 16, Color.BLACK, true);	    	
	    }
	
		Calendar calDate = Calendar.getInstance();
	    calDate.set (year, month, 1);
	    // DAY_OF_WEEK gives Sunday 1 and Monday 2, so subtracting 2 makes Monday column 0 and
	    // turns Sunday into -1, remapped to column 6. A month starting on Wednesday (4) gives
	    // column 2, so day 1 is drawn at offsetX + 100.
	    int firstDayOfMonth = calDate.get(Calendar.DAY_OF_WEEK) - 2;
	    if (firstDayOfMonth == -1) firstDayOfMonth = 6;
	    int currentDayX = offsetX + 10 + ((firstDayOfMonth)*45);
	    // The ceil term is 0 for a Monday start and 1 otherwise. For a Monday start the row wrap
	    // below adds 30 for day 1 instead, so the first row always lands at y 50, under the
	    // weekday header at 20.
	    int currentDayY = 20 + ((int)Math.ceil((double) (firstDayOfMonth)/7)) * 30;
	    
	
		float scale = Support.getScale();
		for (int currentDay = 1; currentDay <= calDate.getActualMaximum(Calendar.DAY_OF_MONTH); currentDay++) {
	    	int space = 0;
	    	if (currentDay < 10) space = 10;
	    	// A day falling in the Monday column starts a new row 30 units lower.
	    	if ((currentDay - 1 + firstDayOfMonth) % 7 == 0) {
	    		currentDayX = offsetX + 10;
	    		currentDayY += 30;
	    	}
	    	// Positions are recorded only for the page at offset 0; the touch handler folds every
	    	// tap back into that first page.
	    	if (offsetX == 0 ) {
				// save the screen position of each calendar day to find
				// the clicked day on touch up
				calDayPos[currentDay-1] = new Point();
				// Stored in pixels, scaled the same way drawTextToBitmap scales its coordinates,
				// so they can be compared directly with MotionEvent coordinates.
				calDayPos[currentDay-1].set((int)(scale * currentDayX),(int)(scale *currentDayY));
	    	}
			drawTextToBitmap (viewBitmap, currentDayX + space, currentDayY, String.valueOf(currentDay), 16, Color.BLACK, false);
	    	currentDayX += 45;
	    }
		
	    // The second pass repeats the same grid walk so each day's event count sits 20 units right
	    // of its number in smaller gray text.
	    currentDayX = offsetX + 10 + ((firstDayOfMonth)*45);
	    currentDayY = 20 + ((int)Math.ceil((double) (firstDayOfMonth)/7)) * 30;
	    for (int currentDay = 1; currentDay <= calDate.getActualMaximum(Calendar.DAY_OF_MONTH); currentDay++) {
	    	int eventCount = Schedule.CountEvents(CurrentYear , CurrentMonth, currentDay, false);
	    	String events = String.valueOf(eventCount);

	    	if ((currentDay - 1 + firstDayOfMonth) % 7 == 0) {
	    		currentDayX = offsetX + 10;
	    		currentDayY += 30;
	    	}
	    	drawTextToBitmap (viewBitmap, currentDayX + 20 , currentDayY,events, 10, Color.DKGRAY, false);
	    	currentDayX += 45;
	    }
	    
	    // The entry list starts 45 units below the last calendar row.
	    currentDayY += 45;
	    drawSchedules(viewBitmap, offsetX, currentDayY, scheduleFrom, scheduleTo);
	}
	
	/**
	 * Numbers matching entries across the three schedule lists in order and draws only those whose
	 * number is in [scheduleFrom, scheduleTo). Each drawn entry uses 45 units: a 20-unit title
	 * line and a 25-unit date line.
	 */
	void drawSchedules (Bitmap viewBitmap, int x, int y, int scheduleFrom, int scheduleTo) {

		int currentScheduleDraw = 0;
		for (int currentSchedule=0; currentSchedule<3; currentSchedule++) {
			for (int currentEvent = 0; currentEvent < Schedule.schedules[currentSchedule].schedules.size(); currentEvent++){
				Schedule currentScheduleData = Schedule.schedules[currentSchedule].schedules.get(currentEvent);				
				if (CurrentYear == currentScheduleData.Year && CurrentMonth == currentScheduleData.Month) {
					if (currentScheduleDraw >= scheduleFrom && currentScheduleDraw < scheduleTo) {
						String date = currentScheduleData.Day +"." + (currentScheduleData.Month+1) + "." + currentScheduleData.Year;
						drawTextToBitmap(viewBitmap, 15 + x, y, currentScheduleData.title, 15, Color.BLACK, false);
						y += 20;
						drawTextToBitmap(viewBitmap, 15 + x, y, date, 10, Color.BLACK, false);
						y += 25;
					}
					// The counter also advances for entries outside the range, so every page
					// numbers entries the same way.
					currentScheduleDraw++;
				}
			}
		}
	}
	
	public void Reload () {
		
		// Schedules are reloaded before counting so the page count matches the data that gets
		// drawn.
		Schedule.Load(true);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		Bitmap viewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.yellow);
		
		// Schedules page calculation
		int maxSchedulesPerPage = (height - (int)(240*Support.getScale())) / (int)(50*Support.getScale());
		int scheduleCount = 0;
		for (int currentScheduleType = 0; currentScheduleType < 3; currentScheduleType++) {
			for (int currentEvent = 0; currentEvent < Schedule.schedules[currentScheduleType].schedules.size(); currentEvent++){
				Schedule currentScheduleData = Schedule.schedules[currentScheduleType].schedules.get(currentEvent);				
				if (CurrentYear == currentScheduleData.Year && CurrentMonth == currentScheduleData.Month) {
					scheduleCount++;
				}
			}
		}
		// With 17 entries at 8 per page, ceil(2.125) gives 3 pages; with no entries the minimum of
		// one page still shows the calendar.
		int schedulePages = (int)Math.ceil((double) (scheduleCount) / maxSchedulesPerPage);
		if (schedulePages < 1) schedulePages = 1;
		// Pages are laid side by side, so the bitmap is as many screen widths wide as there are
		// pages.
		viewBitmap = Bitmap.createScaledBitmap(viewBitmap, width*schedulePages, height, true);

		boolean threeView = false;
		boolean doubleView = false;
		int calendarWidth = 350;
		// Page n starts at n * width / scale units, which drawTextToBitmap turns back into n *
		// width pixels.
		float scaledWidth = width/Support.getScale();
		// Cleared so days from a previously shown, longer month cannot stay tappable.
		calDayPos = new Point[31];
		for (int currentSchedulePage=0; currentSchedulePage < schedulePages; currentSchedulePage++) {
			
			// For page 1 with 8 per page, entries 8 to 15 are drawn.
			int From = currentSchedulePage * maxSchedulesPerPage;
			int To = From + maxSchedulesPerPage;
			
			if (threeView == true || doubleView == true) {
				drawCalendarMonth (viewBitmap, CurrentYear, CurrentMonth, From, To, (int)(currentSchedulePage*scaledWidth));
				// December's following month is January of the next year.
				if (CurrentMonth == 11) {
					drawCalendarMonth (viewBitmap, CurrentYear + 1, 0, From, To, (int)(currentSchedulePage*scaledWidth) + calendarWidth);
				} else {
					drawCalendarMonth (viewBitmap, CurrentYear, CurrentMonth + 1, From, To, (int)(currentSchedulePage*scaledWidth) + calendarWidth);					
				}
				
				if (threeView == true) {
					if (CurrentMonth == 10) {
						drawCalendarMonth (viewBitmap, CurrentYear + 1, 0, From, To, (int)(currentSchedulePage*scaledWidth) + 700);
					} else {
						drawCalendarMonth (viewBitmap, CurrentYear, CurrentMonth + 2, From, To, (int)(currentSchedulePage*scaledWidth) + 700);					
					}
				}
			} else {
				drawCalendarMonth (viewBitmap, CurrentYear, CurrentMonth, From, To, (int)(currentSchedulePage*scaledWidth));				
			}
		}
		
		view.setImageBitmap(viewBitmap);
		
		// set on touch listener for adding events. A short click on a day
		// opens the new schedule dialog for that day
		view.setOnTouchListener(new View.OnTouchListener() {
			
			private long startClickTime;
			// Only a release within 200 ms of the press counts as a click.
			private static final int MAX_CLICK_DURATION = 200;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						startClickTime = Calendar.getInstance().getTimeInMillis();
						break;
					}
					case MotionEvent.ACTION_UP: {
						long clickDuration = Calendar.getInstance()
								.getTimeInMillis() - startClickTime;
						// save touch position for detection of calendar day 
						currentX = event.getX();
						currentY = event.getY();
						// Subtracting whole screen widths maps a tap on any page onto page 0,
						// whose day positions were recorded; for example, x 1500 with width 720
						// becomes 60.
						while (currentX - width > 0) {
							currentX = currentX - width;
						}
						// The hit box is a square 20 units wide, measured from each day's top-left
						// corner.
						int space = (int) (20f * Support.getScale());
						if (clickDuration < MAX_CLICK_DURATION) {
							// ***** check the calendar day of clicked position
							for (int currentDay = 0; currentDay < 31; currentDay++) {
								if ( 
										(calDayPos[currentDay] != null) &&
										(currentX >= calDayPos[currentDay].x)  
										&& (currentX <= calDayPos[currentDay].x + space)
										&& (currentY >= calDayPos[currentDay].y)
										&& (currentY <= calDayPos[currentDay].y + space)) {
									// ***** click on calendar day found *****
									// set daily schedule data 
									NewSchedule.ScheduleType = 1;
									NewSchedule.day = currentDay+1;
									NewSchedule.month = CurrentMonth;
									NewSchedule.year = CurrentYear;
									// set new schedule dialog type
									NewSchedule.ScheduleType=4;
									//*****************
									// --> New daily schedule dialog
									Intent myIntent = new Intent (thisActivity, NewSchedule.class);
									thisActivity.startActivity(myIntent);
									// Leaves the day loop after the first match, so one tap opens
									// a single dialog.
									break;
								}
							}
						}
						break;
					}
					default:
						break;
				}
				// Consuming every event, including ACTION_DOWN, keeps the view receiving the
				// matching ACTION_UP.
				return true;
			}
		});
	}
	

	@Override
	protected void onResume() {
	super.onResume();
		// Set application to "Resumed"
		ZeeTimeApplication.activityResumed(this);
	    ZeeTimeApplication.Initialize();
	
	    // Redrawing on every resume shows schedules added in the dialog once this activity
	    // returns.
	    Reload();	
	};

    /**
     * Scales position and text size to pixels and wraps the text with StaticLayout to the bitmap
     * width minus 16 units. It then draws at the translated origin, and null text draws nothing.
     */
    public void drawTextToBitmap(Bitmap bitmap,  float x, float y, String gText, int textSize, int textColor, boolean bold) {
    	    	
    	if (gText == null) return;
    	
        float scale = Support.getScale();
        x *= scale;
        y *= scale;
        int flags = TextPaint.ANTI_ALIAS_FLAG;
        if (bold == true) flags |= TextPaint.FAKE_BOLD_TEXT_FLAG;
        
        // A new Canvas is created for each call, and save/restore keeps its translation from
        // affecting later drawing.
        Canvas canvas = new Canvas(bitmap); 
        TextPaint textPaint = new TextPaint(flags);
        textPaint.setColor(textColor);
        textPaint.setTextSize((int)(textSize * scale));
        int width = canvas.getWidth() - (int)(16*scale); 
        StaticLayout textLayout = new StaticLayout(
			gText, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);    	
        
        canvas.save();
        canvas.translate(x, y);
        textLayout.draw(canvas);
        canvas.restore();
    } 

}
