/*
 * Drives the pro editor, NewSchedule, as a user would: a tap on a list opens it, TestSupport fills
 * in the title, text and pickers, and create or remove closes it. Each check then reloads through
 * Start.launch or reopen, so what gets asserted is what was saved and loaded back into the static
 * Schedule.schedules. prio[1] and prio[2] stand for lists 1 and 2, and prio[3] files a schedule by
 * its date. Remove asks a three-way question, and the answer decides whether the schedule goes
 * into the diary.
 */
package com.draranix.zeetime;

import static com.draranix.zeetime.TestSupport.answer;
import static com.draranix.zeetime.TestSupport.bitmapOf;
import static com.draranix.zeetime.TestSupport.follow;
import static com.draranix.zeetime.TestSupport.ink;
import static com.draranix.zeetime.TestSupport.pickDateAndTime;
import static com.draranix.zeetime.TestSupport.reopen;
import static com.draranix.zeetime.TestSupport.schedule;
import static com.draranix.zeetime.TestSupport.started;
import static com.draranix.zeetime.TestSupport.store;
import static com.draranix.zeetime.TestSupport.tap;
import static com.draranix.zeetime.TestSupport.titled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    @Test
    public void aTapOnAListMakesANewScheduleThatStays() {
        MainActivity main = Start.launch(MainActivity.class).get();
        // A tap at (100, 400) on the medium list, below its titles, opens a new schedule with
        // prio[1], the list that was tapped, already chosen.
        tap(main.view[1], 100, 400);
        assertEquals(NewSchedule.class.getName(), started(main));
        NewSchedule editor = follow(NewSchedule.class).get();
        assertTrue(editor.prio[1].isChecked());
        editor.titleEdit.setText("Buy paint");
        editor.descriptionEdit.setText("White, 5 l");
        Calendar date = Calendar.getInstance();
        date.set(2031, Calendar.MAY, 17, 14, 30);
        pickDateAndTime(editor, date);
        // dateText is static on NewSchedule and shows the picked value as year-month-day
        // hour:minute.
        assertEquals("2031-05-17 14:30", NewSchedule.dateText.getText().toString());
        editor.findViewById(R.id.create).performClick();
        assertTrue(editor.isFinishing());

        // A fresh launch reloads storage, so the fields below come from the saved copy.
        main = Start.launch(MainActivity.class).get();
        Schedule made = titled(1, "Buy paint");
        assertEquals("White, 5 l", made.text);
        assertEquals(2031, made.Year);
        // Month is kept zero-based, as Calendar counts it, so May is 4.
        assertEquals(Calendar.MAY, made.Month);
        assertEquals(17, made.Day);
        assertEquals(14, made.Hour);
        assertEquals(30, made.Minute);
        assertTrue(ink(bitmapOf(main.view[1]), 10, made.titleY, 200, made.titleY + 18) > 50);
    }

    @Test
    public void aTapOnATitleEditsItAndANewPriorityMovesIt() {
        ActivityController<MainActivity> controller = Start.launch(MainActivity.class);
        // Type 1 is stored on list 0, because store indexes the lists by type minus 1.
        store(schedule(1, "Paint fence", -1, -1, -1, -1));
        MainActivity main = reopen(controller);
        tap(main.view[0], 20, titled(0, "Paint fence").titleY + 5);
        NewSchedule editor = follow(NewSchedule.class).get();
        assertEquals("Paint fence", editor.titleEdit.getText().toString());
        assertEquals(editor.getString(R.string.save), ((Button) editor.findViewById(R.id.create)).getText().toString());
        editor.titleEdit.setText("Paint gate");
        // prio[2] moves the edited schedule, so list 0 must lose both its old and its new title.
        editor.prio[2].performClick();
        editor.findViewById(R.id.create).performClick();

        reopen(controller);
        assertNull(titled(0, "Paint fence"));
        assertNull(titled(0, "Paint gate"));
        assertNotNull(titled(2, "Paint gate"));
    }

    /** Makes a schedule from the low list's editor, filed by its date. */
    private static Schedule fileByDate(MainActivity main, String title, Calendar date) {
        tap(main.view[2], 100, 400);
        NewSchedule editor = follow(NewSchedule.class).get();
        editor.prio[3].performClick();
        editor.titleEdit.setText(title);
        pickDateAndTime(editor, date);
        // The static NewSchedule.schedule is taken before create is clicked, so the caller can
        // check the type and list that create gives it.
        Schedule made = NewSchedule.schedule;
        editor.findViewById(R.id.create).performClick();
        return made;
    }

    @Test
    public void fileByDateUsesTheBandsOfTheChosenMode() {
        ActivityController<MainActivity> controller = Start.launch(MainActivity.class);
        // Day mode is saved, so the reopen below loads it.
        Schedule.PrioWeek = false;
        Schedule.PrioDay = true;
        Schedule.Save(true);
        MainActivity main = reopen(controller);
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DAY_OF_MONTH, 3);
        Calendar anHourAgo = Calendar.getInstance();
        anHourAgo.add(Calendar.HOUR_OF_DAY, -1);

        Schedule haircut = fileByDate(main, "Haircut", inThreeDays);
        // Three days ahead falls in day mode's type 2 band, which RulesTest shows from 36 hours to
        // 5 days, so the haircut goes on list 1.
        assertEquals("within a week is medium by day", 2, haircut.type);
        assertTrue(Schedule.schedules[1].schedules.contains(haircut));
        // For the past hour GetScheduleType gives 4, yet the filed schedule is expected as type 1
        // on list 0, marked ObsoleteEvent.
        Schedule boiler = fileByDate(main, "Boiler", anHourAgo);
        assertEquals(1, boiler.type);
        assertTrue(boiler.ObsoleteEvent);
        assertTrue(Schedule.schedules[0].schedules.contains(boiler));
        Calendar inTwoYears = Calendar.getInstance();
        inTwoYears.add(Calendar.YEAR, 2);
        // Two years lies past the 400-day probe, where day mode gives 0, and filing by date is
        // expected to make it type 3.
        assertEquals("beyond every band", 3, fileByDate(main, "Passport", inTwoYears).type);
    }

    @Test
    public void removeAsksForTheDiaryAndTheRemovalHolds() {
        ActivityController<MainActivity> controller = Start.launch(MainActivity.class);
        String[] titles = {"Water plants", "Sell bike", "Fix lamp"};
        // One answer per round: No, Yes and the neutral button; only the neutral one is expected
        // to set PermanentDiary.
        int[] answers = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL};
        boolean[] permanent = {false, false, true};
        for (String title : titles)
            store(schedule(3, title, -1, -1, -1, -1));
        for (int i = 0; i < titles.length; i++) {
            MainActivity main = reopen(controller);
            tap(main.view[2], 20, titled(2, titles[i]).titleY + 5);
            follow(NewSchedule.class).get().findViewById(R.id.remove).performClick();
            answer(answers[i]);
            reopen(controller);
            assertNull(titles[i], titled(2, titles[i]));
            // After round i the diary holds i entries, because No adds none and each of the other
            // two answers adds one.
            assertEquals(i, Schedule.diary.size());
            assertEquals(permanent[i], Schedule.PermanentDiary);
        }
        // The third title, added last, sits at index 0, so new diary entries go to the front.
        assertEquals("Fix lamp", Schedule.diary.get(0).title);
        // An undated schedule gets the current time as its diary date; the one-minute margin
        // allows for the test's own run time.
        assertTrue("undated: dated now", Math.abs(Schedule.diary.get(0).dateTime.getTime() - System.currentTimeMillis()) < 60000);

        // A new launch reloads storage, and the empty low list shows that all three removals were
        // saved.
        Start.launch(MainActivity.class);
        assertTrue(Schedule.schedules[2].schedules.isEmpty());
    }
}
