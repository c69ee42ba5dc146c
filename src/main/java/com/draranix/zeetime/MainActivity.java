/*
 * Draws three priority panels (high, medium and low) as bitmaps scaled to the display. It writes
 * each visible schedule's title onto the panel of its type, and in pro also its date and the time
 * left. Reload runs on every resume and stores each schedule's computed title position on the
 * Schedule. NewSchedule later hit-tests against those positions. Short taps either open calendar
 * selection, through the top-right settings icon in pro after the calendar permission check, or
 * start NewSchedule with the tapped panel and touch point in its static fields.
 */
package com.draranix.zeetime;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Date;

public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * One view per schedule type, indexed by type minus 1.
     */
    ImageView[]         view = new ImageView[3];
    /**
     * Last ACTION_UP position in view pixels, copied to NewSchedule on every touch-up.
     */
    float               currentX = 0.0f;
    float               currentY = 0.0f;
    /**
     * Static so that ReloadActivity and the touch listeners can reach the current instance.
     */
    static MainActivity thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        view[0] = (ImageView) findViewById(R.id.imageView);
        view[1] = (ImageView) findViewById(R.id.imageView2);
        view[2] = (ImageView) findViewById(R.id.imageView3);
        thisActivity = this;
    }

    /**
     * Reloads the most recently created instance, so onCreate must have run first.
     */
    public static void ReloadActivity() {
        thisActivity.Reload();
    }

    public void Reload() {

        Schedule.Load(BuildConfig.FLAVOR.equals("pro"));

        int height = Support.GetDisplayHeight(this);
        int width;
        // On a tablet in landscape the three panels sit side by side, so each gets a third of the
        // width; for example, 1200 px becomes 400 px each. The height is always the full display
        // height.
        boolean sideBySide = Support.IsTablet() && Support.IsLandscape();

        if (sideBySide)
            width = Support.GetDisplayWidth(this) / 3;
        else
            width = Support.GetDisplayWidth(this);

        // Decoded fresh on every reload, so text drawn by an earlier reload does not pile up on
        // the bitmaps.
        Schedule.bitmap[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.red);
        Schedule.bitmap[1] = BitmapFactory.decodeResource(this.getResources(), R.drawable.yellow);
        Schedule.bitmap[2] = BitmapFactory.decodeResource(this.getResources(), R.drawable.green);

        Schedule.bitmap[0] = Bitmap.createScaledBitmap(Schedule.bitmap[0], width, height, true);
        Schedule.bitmap[1] = Bitmap.createScaledBitmap(Schedule.bitmap[1], width, height, true);
        Schedule.bitmap[2] = Bitmap.createScaledBitmap(Schedule.bitmap[2], width, height, true);

        int color = Color.BLACK;
        // Heading
        Support.drawTextToBitmap(Schedule.bitmap[0], 10, 10, getString(R.string.highPrio), 24, color);
        Support.drawTextToBitmap(Schedule.bitmap[1], 10, 10, getString(R.string.mediumPrio), 24, color);
        Support.drawTextToBitmap(Schedule.bitmap[2], 10, 10, getString(R.string.lowPrio), 24, color);
        // Description
        Support.drawTextToBitmap(Schedule.bitmap[0], 10, 40, getString(R.string.highPrioDescription), 14, color);
        Support.drawTextToBitmap(Schedule.bitmap[1], 10, 40, getString(R.string.mediumPrioDescription), 14, color);
        Support.drawTextToBitmap(Schedule.bitmap[2], 10, 40, getString(R.string.lowPrioDescription), 14, color);

        if (BuildConfig.FLAVOR.equals("pro")) {
            // The settings icon sits 70 scaled units from the right edge; with scale 2 that is 140
            // px. The touch handler tests the same 70 * scale band.
            int distanceRight = (int)(70.0f * Support.getScale());
            Support.drawPicToBitmap(Schedule.bitmap[0], width - distanceRight, 20.0f, Color.BLACK, false, R.drawable.settings_red);
            Support.drawPicToBitmap(Schedule.bitmap[1], width - distanceRight, 20.0f, Color.BLACK, false, R.drawable.settings_yellow);
            Support.drawPicToBitmap(Schedule.bitmap[2], width - distanceRight, 20.0f, Color.BLACK, false, R.drawable.settings_green);
        }

        // Counts only visible schedules within one type, so hidden ones leave no gap. It is reset
        // to 0 after each type.
        int currentBitmapIndex = 0;
        for (int currentScheduleType = 0; currentScheduleType < 3; currentScheduleType++) {
            final int currentScheduleTypeFinal = currentScheduleType;
            for (int iCurrentSchedule = 0; iCurrentSchedule < Schedule.schedules[currentScheduleType].schedules.size(); iCurrentSchedule++) {
                // Get and reload schedule
                Schedule schedule = Schedule.schedules[currentScheduleType].schedules.get(iCurrentSchedule);
                if (schedule.Hide == false) {
                    if (schedule.ObsoleteEvent) {
                        // Obsolete events are drawn in light gray instead of black.
                        ScheduleToBitmap(schedule, currentBitmapIndex++, Color.LTGRAY);
                    } else {
                        ScheduleToBitmap(schedule, currentBitmapIndex++, color);
                    }
                    // Fill & retransfer schedule
                    Schedule.schedules[currentScheduleType].schedules.set(iCurrentSchedule, schedule);
                }
            }
            currentBitmapIndex = 0;

            // Draw bitmap
            view[currentScheduleType].setImageBitmap(Schedule.bitmap[currentScheduleType]);

            // Copied into a final local so the listener can capture this panel's width.
            final int displayWidth = width;

            // A new listener replaces the old one on each Reload.
            view[currentScheduleType].setOnTouchListener(new View.OnTouchListener() {
                // A press counts as a tap only if ACTION_DOWN to ACTION_UP takes under 200 ms.
                private static final int MAX_CLICK_DURATION = 200;
                private long startClickTime;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            startClickTime = Calendar.getInstance().getTimeInMillis();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                            // The position is stored before the duration check, so NewSchedule
                            // sees the last touch-up even after a long press.
                            currentX = event.getX();
                            currentY = event.getY();
                            NewSchedule.currentX = (int)currentX;
                            NewSchedule.currentY = (int)currentY;
                            if (clickDuration < MAX_CLICK_DURATION) {
                                // This is the top-right region, x past width - 70*scale and y
                                // above 50*scale, and it applies in pro only; any other tap opens
                                // NewSchedule.
                                if (currentX > displayWidth - ((int)(70.0f * Support.getScale())) &&
                                        currentY < ((int)(50.0f * Support.getScale())) && BuildConfig.FLAVOR.equals("pro")) {
                                    if (ZeeTimeApplication.CheckPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                                        // Asks on every tap, also after a denial; Android itself
                                        // stays silent once the user chose not to be asked again.
                                        ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.READ_CALENDAR}, 4711);
                                    } else {
                                        Intent selectCalendarIntent = new Intent(MainActivity.thisActivity, SelectCalendars.class);
                                        MainActivity.thisActivity.startActivity(selectCalendarIntent);
                                    }
                                } else {
                                    // The type is 1-based. A zero date tells NewSchedule to look
                                    // for an existing schedule at the touch point instead of
                                    // presetting a date.
                                    NewSchedule.ScheduleType = currentScheduleTypeFinal + 1;
                                    NewSchedule.day = 0;
                                    NewSchedule.month = 0;
                                    NewSchedule.year = 0;
                                    Intent newScheduleIntent = new Intent(MainActivity.thisActivity, NewSchedule.class);
                                    MainActivity.thisActivity.startActivity(newScheduleIntent);
                                }
                            }
                        }
                    }
                    // Consumes every event, so ACTION_UP reaches this listener after ACTION_DOWN.
                    return true;
                }
            });
        } // End for current schedule type
    }

    /**
     * Initialize runs before Reload on every resume, so the panels are redrawn each time the
     * screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ZeeTimeApplication.activityResumed(this);
        ZeeTimeApplication.Initialize();
        // --- reload
        Reload();
    }

    /**
     * Row layout in bitmap pixels: for atIndex 0 the title is at y 90 and the text at y 135; for
     * atIndex 1 they are at 140 and 205. NewSchedule.ScheduleInPos hit-tests against these stored
     * values.
     */
    private void ScheduleToBitmap(Schedule s, int atIndex, int color) {
        s.textColor = color;
        s.titleX = 10;
        s.titleY = (atIndex + 1) * 50 + 40;
        s.titleHeight = 18;
        s.textX = 10;
        s.textY = (atIndex + 1) * 70 + 65;
        s.textHeight = 14;
        drawScheduleToBitmap(s);
    }

    /**
     * Splits the span into whole days, hours mod 24 and minutes mod 60. For example, 90,061,000 ms
     * gives 25 whole hours, shown as "1d 1h 1m". Seconds are not shown. A negative span gives
     * negative fields, through Java's division and remainder.
     */
    public static String GetFormattedTimeSpan(long millis) {
        long second = (millis / 1000) % 60;
        long minute = (millis / (1000 * 60)) % 60;
        long hour = (millis / (1000 * 60 * 60)) % 24;
        long day = (millis / (1000 * 60 * 60)) / 24;

        String time = String.format("%dd %dh %dm", day, hour, minute);
        return time;
    }

    private void drawScheduleToBitmap(Schedule s) {

        // Each type draws onto its own bitmap, at index type minus 1.
        Support.drawTextToBitmap(Schedule.bitmap[s.type - 1], s.titleX, s.titleY, s.title, s.titleHeight, s.textColor);
        if (s.type == 1) {
            // Underline 25 px below the bottom of the title, 300 px long, in the type's color.
            Support.drawLineToBitmap(Schedule.bitmap[s.type - 1], s.titleX, s.titleY + s.titleHeight + 25, 300, Color.argb(255, 164, 70, 84));
        }
        if (s.type == 2) {
            Support.drawLineToBitmap(Schedule.bitmap[s.type - 1], s.titleX, s.titleY + s.titleHeight + 25, 300, Color.argb(255, 154, 152, 50));
        }
        if (s.type == 3) {
            Support.drawLineToBitmap(Schedule.bitmap[s.type - 1], s.titleX, s.titleY + s.titleHeight + 25, 300, Color.argb(255, 80, 137, 109));
        }
        // A field of -1 means unset, so the date line appears only in pro when the date is
        // complete. Month is 0-based, hence the +1 for display.
        if (BuildConfig.FLAVOR.equals("pro") && s.Day >= 0 && s.Month >= 0 && s.Year >= 0) {
            String day = String.format("%02d", s.Day);
            String month = String.format("%02d", s.Month+1);
            String year = String.valueOf(s.Year);
            String hour = String.format("%02d", s.Hour);
            String minute = String.format("%02d", s.Minute);

            Date dateNow = new Date();
            // This Date constructor takes years since 1900 and a 0-based month, in local time.
            Date dateSchedule = new Date(s.Year - 1900, s.Month, s.Day, s.Hour, s.Minute);
            long lDateNow = dateNow.getTime();
            long lDateSchedule = dateSchedule.getTime();

            // Time from now until the schedule.
            String timeSpan = GetFormattedTimeSpan(lDateSchedule - lDateNow);
            String title = day + "." + month + "." + year + " / " + hour + ":" + minute + " / " + timeSpan;

            // The date line sits 21 px below the title, at size 9.
            Support.drawTextToBitmap(Schedule.bitmap[s.type - 1], s.titleX, s.titleY + 21, title, 9, s.textColor);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 4711 comes from the tap handler. When it is granted, schedules are loaded again with
        // calendar data, and selection opens if SelectCalendars.SelectAborted is set.
        if (requestCode == 4711) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Schedule.Load(true);
                if (SelectCalendars.SelectAborted) {
                    Intent selectCalendarIntent = new Intent(thisActivity, SelectCalendars.class);
                    thisActivity.startActivity(selectCalendarIntent);
                }
            }
        }
        // When 4712 is granted, calendar selection opens directly.
        if (requestCode == 4712) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent selectCalendarIntent = new Intent(thisActivity, SelectCalendars.class);
                thisActivity.startActivity(selectCalendarIntent);
            }
        }
    }
}
