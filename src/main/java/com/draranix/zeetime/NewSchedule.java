/*
 * Edits one schedule: either an existing one, found by hit-testing MainActivity's last touch
 * against the layout stored on schedules of the tapped type, or a new one, optionally preset with
 * a date. Callers pass input through static fields set before starting: ScheduleType,
 * currentX/currentY and day/month/year. The schedule being edited lives in a static field shared
 * with the date and time picker fragments. They write its date fields and refresh the static date
 * text. The create button files the schedule under its chosen type, and remove hides or deletes
 * it, optionally adding it to the diary. Both of these save and finish.
 */
package com.draranix.zeetime;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class NewSchedule extends FragmentActivity  {

    static Button         dateButton;
    static Button         timeButton;
    static Button         createButton;
    static Button         removeButton;
    static TextView       dateText;
    static TextView       dateTextTitle;
    /**
     * 1-based type of the tapped panel; lists are indexed with ScheduleType - 1.
     */
    public static int    ScheduleType = 0;
    public static int    currentX = 0;
    public static int    currentY = 0;

    /**
     * A nonzero value in any of these means a new schedule preset to that date; month is 0-based.
     */
    public static int       day = 0;
    public static int       month = 0;
    public static int       year = 0;

    EditText            titleEdit;
    EditText            descriptionEdit;
    /**
     * prio[3] selects date mode, in which the type comes from the date. It is shown only in pro.
     */
    RadioButton[]       prio = new RadioButton[4];
    /**
     * Static so that the picker fragments and ReloadInformation can write to and read from the
     * same schedule.
     */
    static Schedule     schedule = null;
    /**
     * Position of the edited schedule in its type's list, used by create and remove to take it
     * out.
     */
    int                 scheduleIndex = -1;
    boolean             newSchedule = false;
    AlertDialog         add2DiaryDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.new_schedule);

        titleEdit = (EditText) findViewById(R.id.titleEdit);
        descriptionEdit = (EditText) findViewById(R.id.descriptionEdit);
        dateText = (TextView) findViewById(R.id.dateText);
        dateTextTitle = (TextView) findViewById(R.id.dateTextTitle);
        dateButton = (Button) findViewById(R.id.dateButton);
        timeButton = (Button) findViewById(R.id.timeButton);
        createButton = (Button) findViewById(R.id.create);
        removeButton = (Button) findViewById(R.id.remove);
        // The free flavor hides every date and time control.
        if (BuildConfig.FLAVOR.equals("free")) {
            dateText.setVisibility(View.GONE);
            dateTextTitle.setVisibility(View.GONE);
            dateButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.GONE);
        }

        prio[0] = (RadioButton) findViewById(R.id.highPrio);
        prio[1] = (RadioButton) findViewById(R.id.mediumPrio);
        prio[2] = (RadioButton) findViewById(R.id.lowPrio);
        prio[3] = (RadioButton) findViewById(R.id.specTime);

        if (!BuildConfig.FLAVOR.equals("pro")) {
            prio[3].setVisibility(View.GONE);
        }

        // Clears the three priority buttons, then checks the one for the tapped panel.
        for (int currentPrio = 0; currentPrio < 3; currentPrio++)
            prio[currentPrio].setChecked(false);

        if (ScheduleType > 0)
            prio[ScheduleType - 1].setChecked(true);

        schedule = null;
        // Hit-testing runs only when no date is preset. The first schedule whose title band
        // contains the touch wins.
        if (day == 0 && month == 0 && year == 0) {
            for (int currentSchedule = 0; currentSchedule < Schedule.schedules[ScheduleType-1].schedules.size(); currentSchedule++) {
                if (ScheduleInPos(Schedule.schedules[ScheduleType-1].schedules.get(currentSchedule))) {
                    schedule = Schedule.schedules[ScheduleType-1].schedules.get(currentSchedule);
                    scheduleIndex = currentSchedule;
                    break;
                }
            }
        }

        if (schedule != null) {
            titleEdit.setText(schedule.title);
            descriptionEdit.setText(schedule.text);
            // Calendar schedules get close and hide labels, because remove hides them instead of
            // deleting them.
            if (schedule.FromCalendar) {
                createButton.setText(R.string.close);
                removeButton.setText(R.string.hide);
            }
            else
                createButton.setText(R.string.save);
            ReloadInformation();
        } else {
            // Nothing was hit, so a new schedule is made. Remove is disabled because there is no
            // list entry at scheduleIndex.
            schedule = new Schedule();
            newSchedule = true;
            removeButton.setEnabled(false);
        }
        // A preset date also sets the time to 06:00.
        if (day != 0 || month != 0 || year != 0) {
            schedule.Year = year;
            schedule.Month = month;
            schedule.Day = day;
            schedule.Hour = 6;
            schedule.Minute = 0;
            ReloadInformation();
        }

        // --- forbid keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        super.onCreate(savedInstanceState);
    }

    /**
     * The stored title position is in bitmap pixels and is multiplied by density. With scale 2,
     * titleY 90 and titleHeight 18, y must lie from 180 to 226 and x must be at least 20. There is
     * no right-hand bound.
     */
    boolean ScheduleInPos(Schedule s) {
        // check position
        Resources resources =  ZeeTimeApplication.getContext().getResources();
        float scale = resources.getDisplayMetrics().density;

        if (currentX >= s.titleX * scale && currentY >= s.titleY * scale &&
                currentY <= s.titleY * scale + s.titleHeight * scale + 5.0f * scale)
            return true;

        return false;
    }

    public void onDate(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void onTime(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Builds a diary entry from the schedule's title and text and inserts it at the front of the
     * list.
     */
    void addScheduleToDiary() {
        Schedule.Diary newDiary = new Schedule.Diary();

        newDiary.title = schedule.title;
        newDiary.description = schedule.text;
        newDiary.dateTime = new Date();
        GregorianCalendar cal = new GregorianCalendar();
        // Month is 0-based here, as in Calendar. Seconds, and a date or time left unset (-1), come
        // from the current time, because only the fields passed to set are replaced.
        if (schedule.Year != -1 && schedule.Month != -1 && schedule.Day != -1)
            cal.set(schedule.Year, schedule.Month, schedule.Day);
        if (schedule.Hour != -1 && schedule.Minute != -1) {
            cal.set(Calendar.HOUR_OF_DAY, schedule.Hour);
            cal.set(Calendar.MINUTE, schedule.Minute);
        }
        newDiary.dateTime.setTime(cal.getTimeInMillis());
        Schedule.diary.add(0, newDiary);
    }

    /**
     * Yes adds the schedule to the diary, then removes it. Always does the same and also sets
     * PermanentDiary. No removes it without a diary entry. Calendar schedules are hidden through
     * SetHide; the others are removed from the list by scheduleIndex.
     */
    public void onRemove(View v) {
        add2DiaryDialog = new AlertDialog.Builder(this).create();
        add2DiaryDialog.setTitle(getString(R.string.remove));
        add2DiaryDialog.setTitle(getString(R.string.add2diary));
        add2DiaryDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        addScheduleToDiary();
                        if (schedule.FromCalendar)
                            Schedule.schedules[schedule.type-1].SetHide(schedule);
                        else
                            Schedule.schedules[schedule.type-1].schedules.remove(scheduleIndex);

                        Schedule.Save(BuildConfig.FLAVOR.equals("pro"));
                        finish();
                    } });
        add2DiaryDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.always),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        addScheduleToDiary();
                        Schedule.PermanentDiary = true;
                        if (schedule.FromCalendar)
                            Schedule.schedules[schedule.type-1].SetHide(schedule);
                        else
                            Schedule.schedules[schedule.type-1].schedules.remove(scheduleIndex);

                        Schedule.Save(BuildConfig.FLAVOR.equals("pro"));
                        finish();
                    } });
        add2DiaryDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (schedule.FromCalendar)
                            Schedule.schedules[schedule.type-1].SetHide(schedule);
                        else
                            Schedule.schedules[schedule.type-1].schedules.remove(scheduleIndex);
                        Schedule.Save(BuildConfig.FLAVOR.equals("pro"));
                        finish();
                    } });
        add2DiaryDialog.show();
    }

    public void onCreate(View v) {

        // In date mode the type comes from the schedule's date. Type 4 is filed under type 1 and
        // marked obsolete, and type 0, a date outside every band, under type 3.
        if (prio[3].isChecked()) {
            // Seconds are fixed at 0, so only the minute-level date decides the type.
            Calendar calDateStart = Calendar.getInstance();
            calDateStart.set(schedule.Year, schedule.Month, schedule.Day, schedule.Hour, schedule.Minute, 0);
            schedule.type = Support.GetScheduleType(calDateStart.getTime());
            if (schedule.type == 0)
                schedule.type = 3;
            if (schedule.type == 4) {
                schedule.type = 1;
                schedule.ObsoleteEvent = true;
            }
        } else {
            // When no priority is checked, type keeps its current value.
            for (int currentPrio = 0; currentPrio < 3; currentPrio++)
                if (prio[currentPrio].isChecked())
                    schedule.type = currentPrio + 1;
        }

        // --- create schedule
        schedule.title = titleEdit.getText().toString();
        schedule.text = descriptionEdit.getText().toString();
        // A new schedule is appended to its type's list.
        if (newSchedule) {
            // Insert new schedule in current type
            Schedule.schedules[schedule.type - 1].schedules.add(schedule);
        } else {
            // Remove existing schedule, insert -> may have changed type
            Schedule.schedules[ScheduleType - 1].schedules.remove(scheduleIndex);
            Schedule.schedules[schedule.type - 1].schedules.add(schedule);
        }
        // --- save schedules
        Schedule.Save(BuildConfig.FLAVOR.equals("pro"));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZeeTimeApplication.activityResumed(this);
    }

    /**
     * Shows the date as year-month-day, with the month shifted to 1-based, followed by the time.
     * Unset parts become empty, so a schedule with only Hour 6 and Minute 0 shows " 06:00".
     */
    static void ReloadInformation () {
        String time = "";
        String date = "";

        // --- set time text
        if (schedule.Hour != -1 && schedule.Minute != -1)
            time = String.format(Locale.getDefault(), "%02d:%02d", schedule.Hour, schedule.Minute);

        if (schedule.Year != -1 && schedule.Month != -1 && schedule.Day != -1)
            date = String.format(Locale.getDefault(), "%04d-%02d-%02d", schedule.Year, schedule.Month+1, schedule.Day);

        dateText.setText(date + " " + time);
    }

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour, minute;

            // Fields still at -1 default to the current time in the picker.
            if (schedule.Hour == -1)
                hour = c.get(Calendar.HOUR_OF_DAY);
            else
                hour = schedule.Hour;
            if (schedule.Minute == -1)
                minute = c.get(Calendar.MINUTE);
            else
                minute = schedule.Minute;

            // Create a new instance of TimePickerDialog and return it
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
            dialog.setTitle(R.string.startTime);
            return dialog;
        }

        /**
         * Writes the picked time into the shared schedule and refreshes the date text.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            schedule.Hour = hourOfDay;
            schedule.Minute = minute;
            ReloadInformation ();
        }
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year, month, day;

            // Fields still at -1 default to today in the picker.
            if (schedule.Year == -1)
                year = c.get(Calendar.YEAR);
            else
                year = schedule.Year;
            if (schedule.Month == -1)
                month = c.get(Calendar.MONTH);
            else
                month = schedule.Month;
            if (schedule.Day == -1)
                day = c.get(Calendar.DAY_OF_MONTH);
            else
                day = schedule.Day;

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            dialog.setTitle(R.string.startDate);
            return dialog;
        }

        /**
         * The month arrives 0-based from the picker and is stored that way.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            schedule.Year = year;
            schedule.Month = month;
            schedule.Day  = day;
            ReloadInformation ();
        }
    }

}
