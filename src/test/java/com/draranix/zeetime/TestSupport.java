package com.draranix.zeetime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

/** The setup and the user's actions that the tests share. */
class TestSupport {

    /** A schedule as the editor makes it; year -1 leaves it without a date. */
    static Schedule schedule(int type, String title, int year, int month, int day, int hour) {
        Schedule schedule = new Schedule();
        schedule.type = type;
        schedule.title = title;
        // A null title gives the text "null text".
        schedule.text = title + " text";
        schedule.Year = year;
        schedule.Month = month;
        schedule.Day = day;
        schedule.Hour = hour;
        // An undated schedule has minute -1 as well. A dated one starts on the full hour.
        schedule.Minute = year == -1 ? -1 : 0;
        return schedule;
    }

    /** Stores schedules on their lists as the editor does. */
    static void store(Schedule... schedules) {
        for (Schedule schedule : schedules)
            Schedule.schedules[schedule.type - 1].schedules.add(schedule);
        // true is passed only in the pro flavor.
        Schedule.Save(BuildConfig.FLAVOR.equals("pro"));
    }

    /** Adds an entry to the diary and saves it. */
    static void addToDiary(String title, Date date) {
        Schedule.Diary entry = new Schedule.Diary();
        entry.title = title;
        entry.description = title + " done";
        entry.dateTime = date;
        Schedule.diary.add(entry);
        Schedule.Save(BuildConfig.FLAVOR.equals("pro"));
    }

    /** Leaves the screen and comes back, so it loads and draws again. */
    static <T extends Activity> T reopen(ActivityController<T> controller) {
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The schedule of that title on list 0, 1 or 2 as last loaded. */
    static Schedule titled(int list, String title) {
        for (Schedule schedule : Schedule.schedules[list].schedules)
            if (schedule.title.equals(title))
                return schedule;
        return null;
    }

    /** A short tap at (x, y) of the view's own pixels; what the screen started before is dropped. */
    static void tap(ImageView view, float x, float y) {
        // Cleared first, so started() afterwards sees only what this tap started.
        shadowOf((Activity) view.getContext()).clearNextStartedActivities();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms after the DOWN, well short of a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the handlers that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the oldest activity started and not yet taken, or null. */
    static String started(Activity activity) {
        // Taking the intent removes it, so a second call returns the next one or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Starts the activity that a screen started, as Android would. */
    static <T extends Activity> ActivityController<T> follow(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Picks date and time in the editor's two pickers, as the user does. */
    static void pickDateAndTime(NewSchedule editor, Calendar date) {
        editor.findViewById(R.id.dateButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time picker opens only after this date dialog is confirmed, so each latest dialog is
        // the right one.
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects.
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.timeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /** Clicks a button of the dialog that shows last. */
    static void answer(int button) {
        // Idled before, so a posted dialog is showing, and after, so the click's effects have run.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap bitmapOf(ImageView view) {
        // The view's drawable must be a BitmapDrawable, or the cast throws.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Counts the near-black pixels (text, lines) in a part of a bitmap. */
    static int ink(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        // Right and bottom are exclusive and clipped to the bitmap. A negative left or top makes
        // getPixel throw.
        for (int x = left; x < Math.min(right, bitmap.getWidth()); x++)
            for (int y = top; y < Math.min(bottom, bitmap.getHeight()); y++) {
                int pixel = bitmap.getPixel(x, y);
                // All three channels below 110 count as ink. Color.LTGRAY (204 per channel) does
                // not, black does.
                if (Color.red(pixel) < 110 && Color.green(pixel) < 110 && Color.blue(pixel) < 110)
                    count++;
            }
        return count;
    }
}
