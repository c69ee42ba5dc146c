/*
 * Checks the rules the lists rest on: how Support.GetScheduleType files a date into a type for
 * each priority mode, how Schedule.Search matches by date and by content, how Schedule.Load orders
 * stored schedules and drops some of them, and how a time span is formatted. The mode flags and
 * Schedule.schedules are static, so each test sets whatever it relies on before it calls.
 */
package com.draranix.zeetime;

import static com.draranix.zeetime.TestSupport.schedule;
import static com.draranix.zeetime.TestSupport.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules that the lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    /**
     * Offsets from the current time, one per probe date: two days back, one hour back, then ever
     * further ahead up to more than a year.
     */
    private static final long[] FROM_NOW = {-2 * DAY, -HOUR, 12 * HOUR, 36 * HOUR, 60 * HOUR, 5 * DAY, 20 * DAY, 100 * DAY, 400 * DAY};

    /**
     * Sets the three static mode flags and then files each FROM_NOW date, so types[i] belongs to
     * FROM_NOW[i]; for example, types[1] is the date one hour ago.
     */
    private static int[] types(boolean week, boolean day, boolean days) {
        Schedule.PrioWeek = week;
        Schedule.PrioDay = day;
        Schedule.PrioDays = days;
        int[] types = new int[FROM_NOW.length];
        for (int i = 0; i < FROM_NOW.length; i++)
            types[i] = Support.GetScheduleType(new Date(System.currentTimeMillis() + FROM_NOW[i]));
        return types;
    }

    @Test
    public void eachModeFilesADateByItsOwnBands() {
        // Week mode: two days ago gives 0, the last hour 4, from 12 hours up to 5 days 1, 20 days
        // 2, 100 days 3, and 400 days 0 again.
        int[] week = {0, 4, 1, 1, 1, 1, 2, 3, 0};
        assertArrayEquals(week, types(true, false, false));
        assertArrayEquals(new int[]{0, 4, 1, 2, 2, 2, 3, 0, 0}, types(false, true, false));
        assertArrayEquals(new int[]{0, 4, 1, 2, 3, 0, 0, 0, 0}, types(false, false, true));
        // With no flag set, or with all of them set, the result equals week mode, so week is the
        // default and also wins over the others.
        assertArrayEquals("no mode set", week, types(false, false, false));
        assertArrayEquals("the first set mode counts", week, types(true, true, true));
    }

    @Test
    public void searchMatchesByDateWithMinusOneForAnyAndByTextAndType() {
        Start.launch(MainActivity.class);
        Schedule first = schedule(1, "Exam", 2030, 4, 17, 9);
        Schedule second = schedule(3, "Exam", 2030, 4, 20, 9);
        Schedule empty = schedule(2, null, 2030, 5, 1, 9);
        store(first, second, empty);
        // A day of -1 matches any day in April 2030, and both exams come back in list order; the
        // untitled schedule fails on its month, 5.
        assertEquals(Arrays.asList(first, second), Schedule.Search(2030, 4, -1));
        assertEquals(Arrays.asList(second), Schedule.Search(2030, 4, 20));
        // Minus one in all three fields matches every stored schedule.
        assertEquals(3, Schedule.Search(-1, -1, -1).size());

        // A probe without a date: the instance Search is expected to return 0 on a match and -1
        // otherwise, and to compare the type only when its second argument is false.
        Schedule other = schedule(3, "Exam", -1, -1, -1, -1);
        assertEquals("dates do not count", 0, Schedule.schedules[2].Search(other, false));
        other.type = 1;
        assertEquals("type counts", -1, Schedule.schedules[2].Search(other, false));
        assertEquals(0, Schedule.schedules[2].Search(other, true));
        // The untitled schedule's text is "null text", because TestSupport.schedule concatenates a
        // null title; an empty probe title with that text must still match it.
        other.title = "";
        other.text = "null text";
        assertEquals("an empty title is no title", 0, Schedule.schedules[1].Search(other, true));
    }

    @Test
    public void loadPutsOwnSchedulesFirstAndHiddenOnesLastAndDropsCalendarOnes() {
        Start.launch(MainActivity.class);
        // Hidden and Event both come from the calendar, but only the hidden one is expected to
        // survive Load(false), and it goes to the end.
        Schedule hidden = schedule(2, "Hidden", -1, -1, -1, -1);
        hidden.FromCalendar = true;
        hidden.Hide = true;
        Schedule event = schedule(2, "Event", -1, -1, -1, -1);
        event.FromCalendar = true;
        store(schedule(2, "Own 1", -1, -1, -1, -1), hidden, event, schedule(2, "Own 2", -1, -1, -1, -1));
        Schedule.Load(false);
        List<String> titles = new ArrayList<>();
        for (Schedule schedule : Schedule.schedules[1].schedules)
            titles.add(schedule.title);
        // The own schedules come back in reverse of their stored order.
        assertEquals(Arrays.asList("Own 2", "Own 1", "Hidden"), titles);
    }

    @Test
    public void aTimeSpanShowsDaysHoursAndMinutes() {
        // 86400000 + 3600000 + 61000 ms: the extra second below the 61 s is dropped, so the minute
        // part reads 1m.
        assertEquals("1d 1h 1m", MainActivity.GetFormattedTimeSpan(DAY + HOUR + 61000));
    }
}
