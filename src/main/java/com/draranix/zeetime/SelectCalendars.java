/*
 * Lets the user pick which device calendars feed the schedule lists and which of three priority
 * radio buttons is set, and stores the choice through Schedule. Reload fills up to CalendarCount
 * check boxes with visible calendars from the calendar provider in ascending ID order. It tags
 * each box with its calendar ID and ticks it when that ID is already selected. onApply copies the
 * radio states into the Schedule Prio flags and the ticked IDs into Schedule.SelectedCalendars by
 * box position, then saves and closes. Without calendar permission the screen closes at once and
 * sets SelectAborted.
 */
package com.draranix.zeetime;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

public class SelectCalendars extends FragmentActivity {
    /**
     * Reload looks up exactly ten boxes, while the hiding loop and onApply touch every index up to
     * CalendarCount, so this code needs CalendarCount to be 10.
     */
    CheckBox[] calendar = new CheckBox[ZeeTimeApplication.CalendarCount];
    public static boolean SelectAborted = false;
    RadioButton weekRadio, dayRadio, daysRadio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.select_calendars);
        weekRadio = (RadioButton)findViewById(R.id.week);
        dayRadio = (RadioButton)findViewById(R.id.day);
        daysRadio = (RadioButton)findViewById(R.id.days);
        weekRadio.setChecked(Schedule.PrioWeek);
        dayRadio.setChecked(Schedule.PrioDay);
        daysRadio.setChecked(Schedule.PrioDays);
        Reload();
        super.onCreate(savedInstanceState);
    }

    void Reload() {
        weekRadio.setChecked(Schedule.PrioWeek);
        dayRadio.setChecked(Schedule.PrioDay);
        daysRadio.setChecked(Schedule.PrioDays);

        // Requests permission through MainActivity.thisActivity with code 4712 only when no
        // rationale is due and no request was made before, then closes this screen in either case.
        if (ZeeTimeApplication.CheckPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.thisActivity, Manifest.permission.READ_CALENDAR) && (ZeeTimeApplication.PermissionRequested == false)) {
                ActivityCompat.requestPermissions(MainActivity.thisActivity, new String[]{Manifest.permission.READ_CALENDAR}, 4712);
                ZeeTimeApplication.PermissionRequested = true;
            }
            finish();
            SelectAborted = true;
            return;
        }

        calendar[0] = (CheckBox) findViewById(R.id.calendar0);
        calendar[1] = (CheckBox) findViewById(R.id.calendar1);
        calendar[2] = (CheckBox) findViewById(R.id.calendar2);
        calendar[3] = (CheckBox) findViewById(R.id.calendar3);
        calendar[4] = (CheckBox) findViewById(R.id.calendar4);
        calendar[5] = (CheckBox) findViewById(R.id.calendar5);
        calendar[6] = (CheckBox) findViewById(R.id.calendar6);
        calendar[7] = (CheckBox) findViewById(R.id.calendar7);
        calendar[8] = (CheckBox) findViewById(R.id.calendar8);
        calendar[9] = (CheckBox) findViewById(R.id.calendar9);

        // Projection for retrieving the visible calendars
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE};

        Cursor calCursor = getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI,
                projection,
                CalendarContract.Calendars.VISIBLE + " = 1",
                null,
                CalendarContract.Calendars._ID + " ASC");
        int CalendarIterator = 0;
        // Save followed by Load reloads SelectedCalendars from storage for the pre-selection.
        // Saving first keeps in-memory entries that Load would otherwise replace.
        Schedule.Save(true);
        Schedule.Load(true);
        long calendarID = -1;
        if (calCursor != null) {
            if (calCursor.moveToFirst()) {
                do {
                    calendarID = calCursor.getLong(0);
                    String calName = calCursor.getString(1);
                    // Calendars past CalendarCount get no box.
                    if (CalendarIterator < ZeeTimeApplication.CalendarCount) {
                        // The long ID is boxed into a Long tag, which onApply casts back.
                        calendar[CalendarIterator].setTag(calendarID);
                        calendar[CalendarIterator].setText(calName);
                        // Pre-select calendars
                        for (int i=0; i<Schedule.SelectedCalendars.length; i++)
                            if (Schedule.SelectedCalendars[i] == calendarID)
                                calendar[CalendarIterator].setChecked(true);
                        CalendarIterator++;
                    }
                } while (calCursor.moveToNext());
            }
        }
        // Boxes left without a calendar are hidden, and onApply treats hidden boxes as unselected.
        for (; CalendarIterator<ZeeTimeApplication.CalendarCount; CalendarIterator++)
            calendar[CalendarIterator].setVisibility(View.GONE);
        if (calCursor != null)
            calCursor.close();
    }

    @Override
    protected void onResume() {
        // Brings the radio buttons back in line with the Prio flags each time the screen returns
        // to the front.
        if (weekRadio != null)
            weekRadio.setChecked(Schedule.PrioWeek);
        if (dayRadio != null)
            dayRadio.setChecked(Schedule.PrioDay);
        if (daysRadio != null)
            daysRadio.setChecked(Schedule.PrioDays);
        super.onResume();
        ZeeTimeApplication.activityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onApply(View v) {
        int i;

        Schedule.PrioWeek = weekRadio.isChecked();
        Schedule.PrioDay = dayRadio.isChecked();
        Schedule.PrioDays = daysRadio.isChecked();
        // Check box i maps to slot i. Hidden boxes clear their slot, so IDs saved in a slot that a
        // calendar has since moved out of do not stay selected.
        for (i=0; i<Schedule.SelectedCalendars.length; i++)
            if (calendar[i].getVisibility() != View.GONE && calendar[i].isChecked())
                Schedule.SelectedCalendars[i] = (Long)calendar[i].getTag();
            else
                Schedule.SelectedCalendars[i] = -1;
        // Saves at once so the selection persists; events are not read again here.
        Schedule.Save(true);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When permission is granted, the boxes are filled again; a denied or empty result leaves
        // the screen as it is.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            Reload();
    }
}
