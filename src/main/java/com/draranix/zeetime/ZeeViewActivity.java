/*
 * Charts event counts for the next twelve months. Each onResume marks the activity current, runs
 * ZeeTimeApplication.Initialize and then calls Reload. Reload stretches a background drawable to
 * the display, draws a title and one row per month starting at the current month, and installs a
 * touch listener. Drawing stores each month's row top in monthY, and the listener reads it back to
 * map a tap to a month. It then opens ZeeViewMonth, passing the month through that class's static
 * CurrentYear and CurrentMonth. Positions are in density-independent units, scaled up when drawn,
 * and touch points are scaled down to match.
 */
package com.draranix.zeetime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;

public class ZeeViewActivity extends Activity {

    /**
     * Set in onCreate; ReloadActivity calls through it, so it must not run before an instance
     * exists.
     */
    static ZeeViewActivity thisActivity;
    ImageView view;
    float currentX = 0;
    float currentY = 0;
    /**
     * Row top for each calendar month (0 is January), in density-independent units, indexed by
     * month rather than by row position.
     */
    int[] monthY = new int[12];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zeeview);
        view = findViewById(R.id.zeeView);
        thisActivity = this;
    }

    public static void ReloadActivity() {
        thisActivity.Reload();
    }

    public void Reload() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Schedule.Load(true);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        Bitmap chart = BitmapFactory.decodeResource(getResources(), R.drawable.yellow);
        // Stretched to the display's pixel size with bilinear filtering.
        chart = Bitmap.createScaledBitmap(chart, width, height, true);
        drawTextToBitmap(chart, 10, 10, getString(R.string.overview), 15, Color.BLACK);
        for (int monthI = 0; monthI < 12; monthI++) {
            MonthToBitmap(chart, monthI, width);
        }
        view.setImageBitmap(chart);


        // A new listener replaces the previous one on each Reload; startClickTime carries from the
        // press to its release.
        view.setOnTouchListener(new View.OnTouchListener() {
            private static final int MAX_CLICK_DURATION = 200;
            private long startClickTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        currentX = Support.GetDownScale(event.getX());
                        currentY = Support.GetDownScale(event.getY());
                        int i;
                        // If no row contains the tap, the loop leaves i at 12, which the check
                        // below treats as a miss.
                        for (i = 0; i < 12; i++) {
                            // Row i is hit when the tap lies within the 35 units below its top; for
                            // example, a top of 75 accepts 75 to 109.
                            if ((currentY >= monthY[i]) && (currentY < (monthY[i] + 35))) {
                                Calendar cal = Calendar.getInstance();
                                ZeeViewMonth.CurrentYear = cal.get(Calendar.YEAR);
                                // Months earlier than the current month are shown for next year,
                                // matching the wrap in MonthToBitmap; for example, in October a
                                // tap on March opens March of next year.
                                if (i < cal.get(Calendar.MONTH)) {
                                    ZeeViewMonth.CurrentYear++;
                                }
                                ZeeViewMonth.CurrentMonth=i;
                                break;
                            }
                        }
                        // Only presses shorter than 200 ms on a row navigate; longer presses still
                        // update the selected month.
                        if(clickDuration < MAX_CLICK_DURATION && i < 12) {
                            Intent intent = new Intent(ZeeViewActivity.thisActivity, ZeeViewMonth.class);
                            ZeeViewActivity.thisActivity.startActivity(intent);
                        }
                }
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        ZeeTimeApplication.activityResumed(this);
        // activityResumed comes first so Initialize sees this activity as current; Reload then
        // draws from the loaded schedule.
        ZeeTimeApplication.Initialize();
        Reload();
    }

    private int GetCurrentMonth() {
        return GetCurrent(Calendar.MONTH);
    }

    /**
     * Reads one Calendar field at the current time; months are 0-based.
     */
    private int GetCurrent(int what) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(System.currentTimeMillis());
        return calDate.get(what);
    }

    /**
     * Returns the sum, not the largest, of the twelve displayed months' counts, and counts months
     * before the current one in next year, as the chart does.
     */
    private int GetMaxEvents() {
        int max = 0;
        Schedule.GetEvents();
        for (int m = 0; m < 12; m++) {
            int events = 0;
            if (m >= GetCurrentMonth()) {
                events += Schedule.CountEvents(GetCurrent(Calendar.YEAR), m, -1,false);
            }
            else {
                events += Schedule.CountEvents(GetCurrent(Calendar.YEAR) + 1, m, -1,false);
            }
            max += events;
        }
        return max;
    }

    private void MonthToBitmap(Bitmap chart, int i, int width) {
        // Row i shows the month i steps after the current one, wrapping into next year. For
        // example, in November (10), row 2 gives 12, which becomes 0, January of next year.
        int monthIndex = GetCurrentMonth() + i;
        int year = GetCurrent(Calendar.YEAR);
        int chartY;
        if (monthIndex > 11) {
            monthIndex -= 12;
            year += 1;
        }
        // Rows sit 35 units apart starting at 75, so row 0 spans 75 to 109 and row 11 starts at
        // 460.
        chartY = (i+1) * 35 + 40;
        int cnt = Schedule.CountEvents(year, monthIndex, -1, false);
        int color = Color.BLACK;
        // A count of -1 from CountEvents is replaced by the sizes of three Search results added
        // together.
        if (cnt == -1) {
            cnt = Schedule.schedules[0].Search(year,monthIndex,-1).size() + Schedule.schedules[1].Search(year,monthIndex,-1).size() + Schedule.schedules[2].Search(year,monthIndex,-1).size();
        }

        monthY[monthIndex] = chartY;
        drawChartPartToBitmap(chart, 10, chartY, cnt, Support.months[monthIndex], 20, color, width);
    }

    public void drawChartPartToBitmap(Bitmap bitmap, float x, float y, int events, String gText, int height, int textColor, int maxX) {
        int length = 0;
        // With no events the bar stays at zero length and the total is not computed.
        if (events != 0) {
            int max = GetMaxEvents();
            // The bar shares the screen width in units minus 250 by the month's part of the total,
            // multiplying before dividing. For example, a width of 360 with a total of 22 and 4
            // events gives 20.
            length = ((int) Support.GetDownScale(maxX) -(int) Support.GetDownScale(250)) * events;
            length /= max;
        }

        String sEvents = String.valueOf(events);

        drawTextToBitmap(bitmap, x, y, gText, height, textColor);
        // The bar starts a quarter of the text height below the row top, which is 5 units for the
        // height of 20 used here.
        drawBarToBitmap(bitmap, x, y + (int) (0.25 * height), length, textColor);
        // The count is drawn 45 units in from the right edge of the screen.
        drawTextToBitmap(bitmap, (int) Support.GetDownScale(maxX) - 45, y, sEvents, height, textColor);
    }

    /**
     * Unlike Support.drawTextToBitmap, this version draws the full text without shortening it; the
     * layout still wraps at the canvas width less 16 units.
     */
    public void drawTextToBitmap(Bitmap bitmap, float x, float y, String gText, int height, int textColor) {
        if (gText == null) return;
        float scaledx = Support.GetUpScale(x);
        float scaledy = Support.GetUpScale(y);
        Canvas canvas = new Canvas(bitmap);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize((int) Support.GetUpScale(height));
        int textWidth = canvas.getWidth() - (int) Support.GetUpScale(16);
        StaticLayout textLayout = new StaticLayout(gText, paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.save();
        canvas.translate(scaledx, scaledy);
        textLayout.draw(canvas);
        canvas.restore();
    }

    public void drawBarToBitmap(Bitmap bitmap, float x, float y, float length, int textColor) {
        float scaledx = Support.GetUpScale(x);
        float scaledy = Support.GetUpScale(y);
        float scaledLength = Support.GetUpScale(length);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        // The 120 offset and the 30 height are added after scaling, so they are in pixels, while
        // x, y and length are scaled.
        canvas.drawRect(scaledx + 120, scaledy, 120 + scaledx + scaledLength, scaledy + 30, paint);
        canvas.save();
        canvas.translate(scaledx, scaledy);
        canvas.restore();
    }
}
