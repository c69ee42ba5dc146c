/*
 * Robolectric tests of the year overview and the month view, checked through native-graphics
 * bitmaps and taps. The overview draws one bar per month, and the bar's ink grows with that
 * month's schedules. Tapping a month row sets the static ZeeViewMonth.CurrentMonth and CurrentYear
 * and starts ZeeViewMonth. A test sets those statics before launching the month view, which pages
 * its schedules four to a page, and tapping a day starts NewSchedule with that date.
 */
package com.draranix.zeetime;

import static com.draranix.zeetime.TestSupport.bitmapOf;
import static com.draranix.zeetime.TestSupport.follow;
import static com.draranix.zeetime.TestSupport.ink;
import static com.draranix.zeetime.TestSupport.reopen;
import static com.draranix.zeetime.TestSupport.schedule;
import static com.draranix.zeetime.TestSupport.started;
import static com.draranix.zeetime.TestSupport.store;
import static com.draranix.zeetime.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverviewTest {

    /** Ink of the bar in the row of that month. */
    private static int bar(ZeeViewActivity overview, int month) {
        // Sums ink from x 130 to 270 and from 10 to 30 px below the month's row top in monthY,
        // which is indexed by Calendar month 0 to 11.
        return ink(bitmapOf(overview.view), 130, overview.monthY[month] + 10, 270, overview.monthY[month] + 30);
    }

    @Test
    public void theYearShowsEachMonthsSchedulesAndATapOpensTheMonth() {
        ActivityController<ZeeViewActivity> controller = Start.launch(ZeeViewActivity.class);
        Calendar now = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        store(schedule(1, "Meeting", now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, 9),
                schedule(2, "Party", now.get(Calendar.YEAR), now.get(Calendar.MONTH), 2, 20),
                schedule(3, "Holiday", next.get(Calendar.YEAR), next.get(Calendar.MONTH), 3, 8));
        ZeeViewActivity overview = reopen(controller);
        int thisMonth = bar(overview, now.get(Calendar.MONTH));
        int nextMonth = bar(overview, next.get(Calendar.MONTH));
        // Two schedules this month against one next month must give strictly more ink, and next
        // month's single schedule must still show.
        assertTrue(thisMonth + " > " + nextMonth, thisMonth > nextMonth && nextMonth > 0);
        // Two months ahead holds no schedule, so its bar must be empty.
        next.add(Calendar.MONTH, 1);
        assertEquals(0, bar(overview, next.get(Calendar.MONTH)));

        // x 100 lies left of the bar band but still inside that month's row.
        tap(overview.view, 100, overview.monthY[next.get(Calendar.MONTH)] + 10);
        assertEquals(ZeeViewMonth.class.getName(), started(overview));
        assertEquals(next.get(Calendar.MONTH), ZeeViewMonth.CurrentMonth);
        assertEquals(next.get(Calendar.YEAR), ZeeViewMonth.CurrentYear);
    }

    @Test
    public void aBusyYearStillDrawsItsBars() {
        ActivityController<ZeeViewActivity> controller = Start.launch(ZeeViewActivity.class);
        Calendar now = Calendar.getInstance();
        // Eighty schedules on one day check that a count this high still leaves ink in the bar.
        Schedule[] lessons = new Schedule[80];
        for (int i = 0; i < lessons.length; i++)
            lessons[i] = schedule(3, "Lesson " + i, now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, 9);
        store(lessons);
        assertTrue(bar(reopen(controller), now.get(Calendar.MONTH)) > 0);
    }

    @Test
    public void theMonthPagesItsSchedulesAndADayOpensTheEditorForIt() {
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        ZeeViewMonth.CurrentYear = year;
        ZeeViewMonth.CurrentMonth = Calendar.MAY;
        ActivityController<ZeeViewMonth> controller = Start.launch(ZeeViewMonth.class);
        for (int day = 1; day <= 5; day++)
            store(schedule(2, "Course " + day, year, Calendar.MAY, day, 18));
        ZeeViewMonth month = reopen(controller);
        Bitmap pages = bitmapOf(month.view);
        // The bitmap holds two 320 px pages side by side: with four schedules a page, the fifth
        // spills onto the second.
        assertEquals("four schedules a page", 2 * 320, pages.getWidth());
        // x 330 to 640 lies inside the second page.
        assertTrue("the fifth schedule on the second page", ink(pages, 330, 240, 640, 280) > 50);

        // calDayPos[14] is the cell of May 15, as the expected date shows, so index 0 is day 1.
        tap(month.view, month.calDayPos[14].x + 5, month.calDayPos[14].y + 5);
        assertEquals(NewSchedule.class.getName(), started(month));
        NewSchedule editor = follow(NewSchedule.class).get();
        assertTrue(editor.prio[3].isChecked());
        // Calendar.MAY is 4, but the text shows 05, and the editor starts at 06:00.
        assertEquals(year + "-05-15 06:00", NewSchedule.dateText.getText().toString());
    }
}
